package com.allafen.app.SocketChat;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.allafen.app.Utilities.Common;
import com.allafen.app.Wait;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Another phone in a test: a socket.io client of the server stand-in acting as that number, which
 * keeps what the server sends it, event by event.
 */
public final class Peer {

    private static final String[] EVENTS = {"sendMessageToServer", "getMessageResponseFromServer", "doubleTick",
            "getHeartbeat", "getCurrentTimeStatus", "changeOnlineStatus", "group", "initiateCall", "callEvent", "callEnd"};

    public final String number;
    private final Map<String, BlockingQueue<JSONObject>> got = new HashMap<>();
    private final Socket socket;

    /**
     * Connects and waits until the server has this number online.
     */
    public Peer(String number) throws Exception {
        this.number = number;
        IO.Options opts = new IO.Options();
        opts.forceNew = true;
        socket = IO.socket(AppController.serverUrl(Common.CHAT_SERVER_URL), opts);
        for (String event : EVENTS) {
            BlockingQueue<JSONObject> queue = new LinkedBlockingQueue<>();
            got.put(event, queue);
            socket.on(event, args -> queue.add((JSONObject) args[0]));
        }
        socket.connect();
        emit("getHeartbeat", new JSONObject().put("status", "1"));
        next("getHeartbeat");
    }

    public void emit(String event, JSONObject payload) throws Exception {
        socket.emit(event, payload.put("from", number));
    }

    /**
     * Sends a message to `to` and waits until the server has it; text goes in Base64 as the app
     * sends it.
     */
    public void send(String to, String id, String type, String payload, JSONObject extra) throws Exception {
        JSONObject message = extra == null ? new JSONObject() : extra;
        if (!type.equals("1") && !type.equals("2") && !type.equals("5") && !type.equals("7")) {
            payload = Base64.encodeToString(payload.getBytes("UTF-8"), Base64.NO_WRAP);
        }
        emit("sendMessageToServer", message.put("to", to).put("id", id).put("toDocId", number + "-doc")
                .put("type", type).put("payload", payload));
        next("getMessageResponseFromServer");
    }

    /**
     * Waits until the server has `who` online, so that what is sent to it now reaches it at once:
     * the server's answer says so, or it tells of the change later.
     */
    public void awaitOnline(String who) throws Exception {
        emit("getCurrentTimeStatus", new JSONObject().put("to", who));
        Wait.until(who + " online", () -> online(who, "getCurrentTimeStatus") || online(who, "changeOnlineStatus"));
    }

    private boolean online(String who, String event) {
        for (JSONObject status; (status = got.get(event).poll()) != null; ) {
            if (who.equals(status.optString("from")) && "1".equals(status.optString("status"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The next event of this name, waited for while the app's main thread runs.
     */
    public JSONObject next(String event) {
        return next(event, e -> true);
    }

    /**
     * The first event of this name that matches, waited for; those before it are passed over.
     */
    public JSONObject next(String event, Predicate<JSONObject> match) {
        AtomicReference<JSONObject> found = new AtomicReference<>();
        Wait.until(event, () -> {
            for (JSONObject e; (e = got.get(event).poll()) != null; ) {
                if (match.test(e)) {
                    found.set(e);
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    /**
     * Waits for a tick of this status ("2" delivered, "3" read) from the app, passing others.
     */
    public void awaitTick(String status) {
        next("doubleTick", tick -> status.equals(tick.optString("status")));
    }

    /**
     * Uploads a media file as the app does; its URL.
     */
    static String upload(String name, byte[] data) throws Exception {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", name, RequestBody.create(MediaType.parse("application/octet-stream"), data)).build();
        try (Response response = new OkHttpClient().newCall(new Request.Builder()
                .url(AppController.serverUrl(Common.MAIN_LINK) + "upload").post(body).build()).execute()) {
            return new JSONObject(response.body().string()).getString("url");
        }
    }

    /**
     * POSTs form fields (or JSON, when body is an object) to the server stand-in at port/path; its
     * JSON answer, which must come with 200.
     */
    public static JSONObject post(String portAndPath, String body) throws Exception {
        MediaType type = MediaType.parse(body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url("http://" + AppController.serverHost()
                + ":" + portAndPath).post(RequestBody.create(type, body)).build()).execute()) {
            assertEquals(200, response.code());
            return new JSONObject(response.body().string());
        }
    }

    /**
     * The HTTP status of a GET of url.
     */
    static int get(String url) throws Exception {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return response.code();
        }
    }

    public void close() {
        socket.disconnect();
    }
}
