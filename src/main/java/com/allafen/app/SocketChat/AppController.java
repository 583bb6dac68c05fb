package com.allafen.app.SocketChat;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.allafen.app.Database.CouchDbController;
import com.allafen.app.R;
import com.allafen.app.SocketChat.listener.AcknowledgementHistory;
import com.allafen.app.SocketChat.listener.BroadcastProfileListener;
import com.allafen.app.SocketChat.listener.CallEventStatusListener;
import com.allafen.app.SocketChat.listener.GetCallStatusEventListener;
import com.allafen.app.SocketChat.listener.ChangeOnlineStatusListener;
import com.allafen.app.SocketChat.listener.ChatHistoryListener;
import com.allafen.app.SocketChat.listener.ChatMessageNotifierListener;
import com.allafen.app.SocketChat.listener.ConnectListener;
import com.allafen.app.SocketChat.listener.CurrentTimeStatusListener;
import com.allafen.app.SocketChat.listener.DisconnectListener;
import com.allafen.app.SocketChat.listener.DoubleTicktListener;
import com.allafen.app.SocketChat.listener.GroupListener;
import com.allafen.app.SocketChat.listener.HeartBeatListener;
import com.allafen.app.SocketChat.listener.MessageAckListener;
import com.allafen.app.SocketChat.listener.SendMessageListener;
import com.allafen.app.SocketChat.listener.SocketResponse;
import com.allafen.app.SocketChat.listener.TypingMessageListener;
import com.allafen.app.SocketChat.listener.UpdateUserDetailsListener;
import com.allafen.app.SocketChat.task.ChatHistoryTask;
import com.allafen.app.SocketChat.task.HistoryTask;
import com.allafen.app.SocketChat.task.LatestStatusBack;
import com.allafen.app.Stickers.MapToStickers;
import com.allafen.app.UploadToServer.FileUploadService;
import com.allafen.app.UploadToServer.ServiceGenerator;
import com.allafen.app.Utilities.Common;
import com.allafen.app.Utilities.Logger;
import com.allafen.app.Utilities.SessionManager;
import com.allafen.app.Utilities.Utils;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application: holds the app-wide state that the screens, services and socket listeners share.
 */
public class AppController extends Application {

    public static final String TAG = AppController.class.getSimpleName();

    private static final Logger LOGGER = Logger.getLogger(AppController.class);

    private static AppController mInstance;

    public static Context mContext;

    private static Bus bus;

    /**
     * The handler of the screen in front; every socket listener reports to it.
     */
    private static SocketResponseHandler socketHandler;

    /**
     * The current user's number, the "from" of what the app sends.
     */
    public String userIdSession;

    private RequestQueue mRequestQueue;

    private CouchDbController dbController;

    private Socket mSocket;

    private final Map<String, Emitter.Listener> socketListeners = new LinkedHashMap<>();

    private int startedActivities;

    private Activity resumedActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        mContext = getApplicationContext();
        bus = new MainThreadBus();
        dbController = new CouchDbController(this);
        userIdSession = SessionManager.getInstance(this).getPhoneNumberOfCurrentUser();
        registerActivityLifecycleCallbacks(new ForegroundTracker());
        if (!FirebaseApp.getApps(this).isEmpty()) {
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
                @Override
                public void onSuccess(String token) {
                    getSharedPreferencesMgr(Common.TAG).edit().putString("pushToken", token).apply();
                }
            });
        }

        socketListeners.put(ServerEvents.connect.value, ConnectListener.instance());
        socketListeners.put(ServerEvents.disconnect.value, DisconnectListener.instance());
        socketListeners.put(ServerEvents.getHeartbeat.value, HeartBeatListener.instance());
        socketListeners.put(ServerEvents.sendMessageToServer.value, SendMessageListener.instance());
        socketListeners.put(ServerEvents.getMessageResponseFromServer.value, ChatMessageNotifierListener.instance());
        socketListeners.put(ServerEvents.messageAck.value, MessageAckListener.instance());
        socketListeners.put(ServerEvents.doubleTick.value, DoubleTicktListener.instance());
        socketListeners.put(ServerEvents.acknowledgementHistory.value, AcknowledgementHistory.instance());
        socketListeners.put(ServerEvents.typing.value, TypingMessageListener.instance());
        socketListeners.put(ServerEvents.changeOnlineStatus.value, ChangeOnlineStatusListener.instance());
        socketListeners.put(ServerEvents.getCurrentTimeStatus.value, CurrentTimeStatusListener.instance());
        socketListeners.put(ServerEvents.broadCastProfile.value, BroadcastProfileListener.instance());
        socketListeners.put(ServerEvents.updatedUserDetails.value, UpdateUserDetailsListener.instance());
        socketListeners.put(ServerEvents.chatHistory.value, ChatHistoryListener.instance());
        socketListeners.put(ServerEvents.callEvent.value, CallEventStatusListener.instance());
        socketListeners.put(ServerEvents.callEnd.value, CallEventStatusListener.instance());
        socketListeners.put(ServerEvents.initiateCall.value, GetCallStatusEventListener.instance());
        socketListeners.put(ServerEvents.checkLiveCall.value, GetCallStatusEventListener.instance());
        socketListeners.put(ServerEvents.group.value, GroupListener.instance());

        startService(new Intent(this, ChangeStatus.class));
        connectSocket();
    }

    /**
     * Only a test run ends the application; its socket goes with it.
     */
    @Override
    public void onTerminate() {
        if (mSocket != null) {
            mSocket.off();
            mSocket.disconnect();
        }
        super.onTerminate();
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    /**
     * The server's host: the system property allafen.server.host, else the address the code names.
     */
    public static String serverHost() {
        return System.getProperty("allafen.server.host", Common.SERVER_HOST);
    }

    /**
     * Points a URL at the server's host; the code names the server as http://203.0.113.x:PORT/.
     */
    public static String serverUrl(String url) {
        return url.replaceFirst("^http://203\\.0\\.113\\.\\d+:", "http://" + serverHost() + ":");
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            HurlStack stack = new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    return serverUrl(originalUrl);
                }
            });
            mRequestQueue = new RequestQueue(new DiskBasedCache(getCacheDir()), new BasicNetwork(stack));
            mRequestQueue.start();
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        addToRequestQueue(req, TAG);
    }

    public SharedPreferences getSharedPreferencesMgr(String name) {
        return getSharedPreferences(name, MODE_PRIVATE);
    }

    public CouchDbController getDbController() {
        return dbController;
    }

    /* ---------------------------------------------------------------- bus */

    /**
     * The app's event bus; posts from other threads are delivered on the main thread.
     */
    public static Bus getBus() {
        return bus;
    }

    private static class MainThreadBus extends Bus {
        private final Handler mainThread = new Handler(Looper.getMainLooper());

        MainThreadBus() {
            super(ThreadEnforcer.ANY);
        }

        @Override
        public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        MainThreadBus.super.post(event);
                    }
                });
            }
        }
    }

    /* ---------------------------------------------------------------- socket */

    /**
     * Connects the chat socket when a user is logged in with a verified number.
     */
    public static void connectSocket() {
        AppController app = getInstance();
        SessionManager sessionManager = SessionManager.getInstance(app);
        if (!sessionManager.getLoggedIn() || !sessionManager.getNumberVerified()) {
            return;
        }
        app.userIdSession = sessionManager.getPhoneNumberOfCurrentUser();
        if (app.mSocket != null && !app.mSocket.hasListeners(ServerEvents.getHeartbeat.value)) {
            // A forced logout took HeartBeatListener off: the number verified again starts on a new socket.
            app.mSocket.off();
            app.mSocket.disconnect();
            app.mSocket = null;
        }
        if (app.mSocket == null) {
            try {
                IO.Options opts = new IO.Options();
                opts.forceNew = true;
                app.mSocket = IO.socket(serverUrl(Common.CHAT_SERVER_URL), opts);
            } catch (URISyntaxException e) {
                LOGGER.error(e.getMessage(), e);
                return;
            }
            for (Map.Entry<String, Emitter.Listener> entry : app.socketListeners.entrySet()) {
                app.mSocket.on(entry.getKey(), entry.getValue());
            }
        }
        if (!app.mSocket.connected()) {
            app.mSocket.connect();
        }
    }

    /**
     * Every listener reports to handler from now on.
     */
    public static void initSocketHandlerInstance(SocketResponseHandler handler) {
        socketHandler = handler;
        for (Emitter.Listener listener : getInstance().socketListeners.values()) {
            ((SocketResponse) listener).iniSocketResponseCallback(handler);
        }
    }

    public boolean isSocketConnected() {
        return mSocket != null && mSocket.connected();
    }

    public void emit(String event, JSONObject obj) {
        if (mSocket != null) {
            mSocket.emit(event, obj);
        }
    }

    public void socketOff(String event, Emitter.Listener listener) {
        if (mSocket != null) {
            mSocket.off(event, listener);
        }
    }

    /**
     * Emits {from: this user, and the keys and values given in turn}.
     */
    public void emitFrom(String event, Object... keysAndValues) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("from", userIdSession);
            for (int i = 0; i < keysAndValues.length; i += 2) {
                obj.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            LOGGER.error(e.getMessage(), e);
        }
        emit(event, obj);
    }

    public void emitHeartbeat(String status) {
        emitFrom(ServerEvents.getHeartbeat.value, "pushtoken", getPushToken(), "status", status,
                "DeviceId", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), "device", "android");
    }

    /**
     * Tells the server this user's online status ("1" online, "0" offline) for the contacts.
     */
    public void informContactsOfChangingStatus(String status) {
        emitFrom(ServerEvents.changeSt.value, "status", status);
    }

    /**
     * Acknowledgements that came while offline.
     */
    public void getAcknow() {
        new HistoryTask().execute();
    }

    /**
     * Messages that came while offline.
     */
    public void GetAllChatMessage() {
        ChatHistoryTask task = new ChatHistoryTask();
        task.iniSocketResponseCallback(socketHandler);
        task.execute();
    }

    /**
     * The contacts' latest status and picture.
     */
    public void getLatestStatus() {
        new LatestStatusBack().execute();
    }

    /**
     * Groups this user was put in while offline (the server's group records, types 10 and 1).
     */
    public void getgroupnewCreated() {
        emitGroupRequest(10, 1);
    }

    /**
     * Group messages that came while offline (type 9).
     */
    public void getgroupchatHistory() {
        emitGroupRequest(9);
    }

    /**
     * Changes to this user's groups while offline: members added, removed or gone, subject,
     * picture, admins (types 5, 4, 8, 6, 2, 7).
     */
    public void getgroupAdded() {
        emitGroupRequest(5, 4, 8, 6, 2, 7);
    }

    /**
     * Groups this user was added to while offline (type 16).
     */
    public void getGroupAddedWhenOffline() {
        emitGroupRequest(16);
    }

    /**
     * Asks the server (group type 13) for the group events of these types it kept while this user
     * was offline.
     */
    private void emitGroupRequest(Integer... types) {
        emitFrom(ServerEvents.group.value, "groupType", 13, "types", new JSONArray(Arrays.asList(types)));
    }

    /* ---------------------------------------------------------------- internet check */

    /**
     * Pings url_address every few seconds until the socket is back.
     */
    public void startInternetCheckingService() {
        Intent intent = new Intent(this, ConnectionService.class);
        intent.putExtra(ConnectionService.TAG_URL_PING, getString(R.string.url_address));
        intent.putExtra(ConnectionService.TAG_INTERVAL, 5);
        intent.putExtra(ConnectionService.TAG_CALLBACK_NAME, InternetCallback.class.getName());
        startService(intent);
    }

    public void stopInternetCheckingService() {
        stopService(new Intent(this, ConnectionService.class));
    }

    /**
     * ConnectionService's callback: the server answers again, so the socket reconnects.
     */
    public static class InternetCallback implements ConnectionService.ConnectionServiceCallback {
        @Override
        public void hasInternetConnection() {
            if (!getInstance().isSocketConnected()) {
                connectSocket();
            }
        }
    }

    /* ---------------------------------------------------------------- documents */

    private String documentId(String key) {
        SharedPreferences prefs = getSharedPreferencesMgr("documents");
        String id = prefs.getString(key, null);
        if (id == null) {
            id = dbController.createDocument();
            prefs.edit().putString(key, id).apply();
        }
        return id;
    }

    public String getContactsDocId() {
        return documentId("contactsDocId");
    }

    public String getChatDocId() {
        return documentId("chatDocId");
    }

    public String getCallDocId() {
        return documentId("callDocId");
    }

    public String getGroupChatDocId() {
        return documentId("groupChatDocId");
    }

    public String getunsentMessageDocId() {
        return documentId("unsentMessageDocId");
    }

    /**
     * The chat document with receiverUid, or "" when there is no chat yet.
     */
    public String findDocumentIdOfReceiver(String receiverUid) {
        return dbController.getDocumentIdOfReceiverChatlistScreen(getChatDocId(), receiverUid);
    }

    /**
     * The chat document with receiverUid, created in the chat list when there is none. timestamp
     * is GMT; isGroup 0 for one-to-one, 1 for a group.
     */
    public static String findDocumentIdOfReceiver(String receiverUid, String timestamp, String receiverName,
                                                  String receiverImage, int isGroup) {
        AppController app = getInstance();
        String docId = app.findDocumentIdOfReceiver(receiverUid);
        if (docId.equals("")) {
            docId = app.dbController.addNewChat(app.getChatDocId(), receiverUid, timestamp, receiverName,
                    receiverImage, isGroup);
        }
        return docId;
    }

    /**
     * Starts a chat with a sender who has none yet, named as in the contacts.
     */
    public String searchReceiverUidInContacts(String receiverUid, String timestamp, int isGroup) {
        String contactsDocId = getContactsDocId();
        return findDocumentIdOfReceiver(receiverUid, timestamp, dbController.getContactName(contactsDocId, receiverUid),
                dbController.getContactImageUrl(contactsDocId, receiverUid), isGroup);
    }

    /**
     * Stores a received message. timestamp is epoch milliseconds; text, location, contact and
     * sticker payloads (types 0, 3, 4, 6) arrive in Base64 and are kept as text; a thumbnail
     * (Base64 JPEG) is kept as a file. from is the group member who wrote it ("" in a one-to-one
     * chat); isServerMessage marks the group's own notices.
     */
    public void putMessageInDb(String from, String receiverUid, String messageType, String message, String timestamp,
                               String id, String documentId, String thumbnail, int dataSize, boolean isServerMessage) {
        if (messageType.equals("0") || messageType.equals("3") || messageType.equals("4") || messageType.equals("6")) {
            try {
                message = new String(Base64.decode(message, Base64.DEFAULT), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("messageType", messageType);
        map.put("message", message);
        map.put("isSelf", false);
        map.put("from", from);
        map.put("receiverUid", receiverUid);
        map.put("Ts", Utilities.epochtoGmt(timestamp));
        map.put("deliveryStatus", "0");
        map.put("downloadStatus", 0);
        map.put("dataSize", dataSize);
        map.put("serverMessage", isServerMessage);
        if (thumbnail != null) {
            File file = convertByteArrayToFile(Base64.decode(thumbnail, Base64.DEFAULT), new File(getFilesDir(), "thumbnails"), id + ".jpg");
            map.put("thumbnailPath", file == null ? null : file.getPath());
        }
        dbController.addNewChatMessage(documentId, map);
    }

    /* ---------------------------------------------------------------- files */

    public byte[] convertFileToByteArray(File file) {
        return Utils.convertFileToByteArray(file);
    }

    /**
     * Writes bytes to a file named id + extension, ready for uploadFile.
     */
    public File convertByteArrayToFileToUpload(byte[] bytes, String id, String extension) {
        return convertByteArrayToFile(bytes, new File(getCacheDir(), "upload"), id + extension);
    }

    private File convertByteArrayToFile(byte[] bytes, File dir, String name) {
        dir.mkdirs();
        File file = new File(dir, name);
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(bytes);
            out.close();
            return file;
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Uploads a media file (type 1 image, 2 video, 5 audio) to the server as name + the file's
     * extension, then sends the message obj with the file's URL as payload to the one-to-one chat
     * (messageGroup "0") or the group, and refreshes the stored message's time.
     */
    public void uploadFile(Uri fileUri, String name, int type, final JSONObject obj, final String to,
                           final String msgId, final String messageGroup) {
        final File file = new File(fileUri.getPath());
        String fileName = name + file.getName().substring(file.getName().lastIndexOf('.'));
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", fileName,
                RequestBody.create(MediaType.parse("application/octet-stream"), file));
        RequestBody description = RequestBody.create(MultipartBody.FORM, String.valueOf(type));
        ServiceGenerator.createService(FileUploadService.class).upload(description, part).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                LOGGER.error(t.getMessage(), t);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (!response.isSuccessful()) {
                        return;
                    }
                    obj.put("payload", new JSONObject(response.body().string()).getString("url"));
                    obj.put("dataSize", file.length());
                    emit(messageGroup.equals("0") ? ServerEvents.sendMessageToServer.value : ServerEvents.group.value, obj);
                    dbController.updateMessageTs(findDocumentIdOfReceiver(to), msgId, Utilities.tsInGmt());
                } catch (JSONException | IOException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        });
    }

    /* ---------------------------------------------------------------- misc */

    /**
     * The push token from Firebase, "" until one is known.
     */
    public String getPushToken() {
        return getSharedPreferencesMgr(Common.TAG).getString("pushToken", "");
    }

    /**
     * Sets a contact's status and picture, as the server broadcasts them, and tells the open
     * Contacts tab (CONTACT_STATUS_UPDATED).
     */
    public static void UpdateContact(String msisdn, String status, String profilePic) {
        AppController app = getInstance();
        app.dbController.updateContact(app.getContactsDocId(), msisdn, status, profilePic);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("CONTACT_STATUS_UPDATED"));
    }

    /**
     * Sticker name to image path.
     */
    public Map<String, Object> getStickersFromDb() {
        return MapToStickers.normalMap;
    }

    /**
     * Whether one of the app's screens is showing.
     */
    public boolean isForeground() {
        return startedActivities > 0;
    }

    /**
     * The chat partner of the screen in front (its "receiverUid" extra), "" when none.
     */
    public String getActiveReceiverId() {
        String receiverUid = null;
        if (resumedActivity != null) {
            receiverUid = resumedActivity.getIntent().getStringExtra("receiverUid");
        }
        return receiverUid == null ? "" : receiverUid;
    }

    private class ForegroundTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            resumedActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (resumedActivity == activity) {
                resumedActivity = null;
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivities--;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
