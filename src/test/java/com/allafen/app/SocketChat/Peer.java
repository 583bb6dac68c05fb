package com.allafen.app.SocketChat;

import android.util.Base64;

import com.allafen.app.Utilities.Common;
import com.allafen.app.Wait;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The other user of a chat test: a socket.io client of the server stand-in acting as that number.
 */
final class Peer {

    final String number;
    final BlockingQueue<JSONObject> messages = new LinkedBlockingQueue<>();
    private final BlockingQueue<JSONObject> ticks = new LinkedBlockingQueue<>();
    private final BlockingQueue<JSONObject> responses = new LinkedBlockingQueue<>();
    private final Socket socket;

    Peer(String number) throws Exception {
        this.number = number;
        socket = IO.socket(AppController.serverUrl(Common.CHAT_SERVER_URL));
        socket.on("sendMessageToServer", into(messages)).on("doubleTick", into(ticks))
                .on("getMessageResponseFromServer", into(responses));
        socket.connect();
        emit("changeSt", new JSONObject().put("status", "1"));
    }

    private static Emitter.Listener into(final BlockingQueue<JSONObject> queue) {
        return args -> queue.add((JSONObject) args[0]);
    }

    void emit(String event, JSONObject payload) throws Exception {
        socket.emit(event, payload.put("from", number));
    }

    /**
     * Sends a message to `to` and waits until the server has it; text goes in Base64 as the app
     * sends it.
     */
    void send(String to, String id, String type, String payload, JSONObject extra) throws Exception {
        JSONObject message = extra == null ? new JSONObject() : extra;
        if (!type.equals("1") && !type.equals("2") && !type.equals("5")) {
            payload = Base64.encodeToString(payload.getBytes("UTF-8"), Base64.NO_WRAP);
        }
        emit("sendMessageToServer", message.put("to", to).put("id", id).put("toDocId", number + "-doc")
                .put("type", type).put("payload", payload));
        next(responses);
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
     * The HTTP status of a GET of url.
     */
    static int get(String url) throws Exception {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return response.code();
        }
    }

    /**
     * Waits for a tick of this status ("2" delivered, "3" read) from the app, passing others.
     */
    void awaitTick(String status) {
        Wait.until("tick " + status, () -> {
            JSONObject tick = ticks.poll();
            return tick != null && status.equals(tick.optString("status"));
        });
    }

    /**
     * The next event of the queue, waited for while the app's main thread runs.
     */
    static JSONObject next(BlockingQueue<JSONObject> queue) {
        Wait.until("an event from the server", () -> !queue.isEmpty());
        return queue.poll();
    }

    void close() {
        socket.disconnect();
    }
}
