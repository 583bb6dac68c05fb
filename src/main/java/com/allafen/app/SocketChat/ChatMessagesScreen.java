package com.allafen.app.SocketChat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.allafen.app.Database.CouchDbController;
import com.allafen.app.Profile.ProfileScreen;
import com.allafen.app.R;
import com.allafen.app.SocketChat.messageforward.ForwardMessageBO;
import com.allafen.app.SocketChat.messageforward.MessageForwardActivity;
import com.allafen.app.Stickers.StickersGridView;
import com.allafen.app.Stickers.StickersPopup;
import com.allafen.app.Utilities.AllafenImageHelper;
import com.allafen.app.Utilities.CustomLinearLayoutManager;
import com.allafen.app.Utilities.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One chat: its messages from the document store through ChatMessageAdapter, an input for text,
 * stickers and photos, and the partner's online status or typing under the title. Started with
 * the extras receiverUid, receiverName, documentId (the chat's document) and type (1 for a group);
 * a forward adds its content as "message" with the ForwardMessageBO's type as the intent's type,
 * a share its image as "imageUri". What is sent is kept as unsent until the server has it, so
 * ConnectListener sends it when the socket is back.
 */
public class ChatMessagesScreen extends AppCompatActivity implements ChatMessageAdapter.ChatMessageAdapterNotifier {

    private static final Logger LOGGER = Logger.getLogger(ChatMessagesScreen.class);
    private static final int PICK_IMAGE = 1;

    /**
     * The document of the chat on screen.
     */
    public static String documentId;

    private final ArrayList<ChatMessageItem> messages = new ArrayList<>();
    private final Map<String, ChatMessageItem> items = new HashMap<>();
    private final Handler handler = new Handler();
    private AppController app;
    private CouchDbController db;
    private ChatMessageAdapter adapter;
    private RecyclerView recyclerView;
    private EditText input;
    private StickersPopup stickersPopup;
    private SocketResponseHandler socketHandler;
    private String receiverUid, onlineStatus = "", readUpTo;
    private boolean isGroup, resumed;

    private final Runnable typingOver = new Runnable() {
        @Override
        public void run() {
            getSupportActionBar().setSubtitle(onlineStatus);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_messages_screen);
        app = AppController.getInstance();
        db = app.getDbController();
        Intent intent = getIntent();
        receiverUid = intent.getStringExtra("receiverUid");
        documentId = intent.getStringExtra("documentId");
        isGroup = intent.getIntExtra("type", 0) == 1;
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(intent.getStringExtra("receiverName"));
        if (isGroup) {
            // The toolbar opens the group's profile.
            findViewById(R.id.toolbar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(ChatMessagesScreen.this, ProfileScreen.class)
                            .putExtra("receiverUidchat", receiverUid).putExtra("receiverNamechat", getTitle().toString())
                            .putExtra("documentIdchat", documentId).putExtra("docId", documentId)
                            .putExtra("Imagechat", getIntent().getStringExtra("Image"))
                            .putExtra("Usernamechat", getIntent().getStringExtra("Username")));
                }
            });
        }
        // Downloads land in the media folder (see ChatMessageAdapter.download).
        new File(Environment.getExternalStorageDirectory(), "sup").mkdirs();
        StickersPopup.loadStickers(this);

        recyclerView = (RecyclerView) findViewById(R.id.chat_messages);
        recyclerView.setLayoutManager(new CustomLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new ChatMessageAdapter(this, messages, this);
        recyclerView.setAdapter(adapter);

        input = (EditText) findViewById(R.id.chat_input);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    emitToReceiver(ServerEvents.typing.value);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString().trim();
                if (!text.isEmpty()) {
                    input.setText("");
                    send("0", text);
                }
            }
        });
        stickersPopup = new StickersPopup(this);
        stickersPopup.onStickerClickedListener = new StickersGridView.OnStickerClickedListener() {
            @Override
            public void onStickerClicked(String sticker) {
                stickersPopup.dismiss();
                send("6", sticker);
            }
        };
        findViewById(R.id.chat_stickers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stickersPopup.isShowing()) {
                    stickersPopup.dismiss();
                } else {
                    stickersPopup.showAtLocation(input, Gravity.BOTTOM, 0, 0);
                }
            }
        });
        findViewById(R.id.chat_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
            }
        });

        socketHandler = new SocketResponseHandler(this) {
            @Override
            public void execute(final String event, final JSONObject jsonObject) throws JSONException {
                if (event.equals(ServerEvents.doubleTick.value)) {
                    // DoubleTicktListener stores a tick only after telling the screen; the screen
                    // stores it first (a repeat changes nothing) to show it.
                    String id = jsonObject.getJSONObject("msgIds").getJSONArray("values").getString(0);
                    if (jsonObject.getString("status").equals("2")) {
                        db.updateMessageStatus(documentId, id, 1);
                    } else {
                        db.drawBlueTickUptoThisMessage(documentId, id);
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onSocketEvent(event, jsonObject);
                    }
                });
            }
        };

        if (savedInstanceState == null) {
            String forwarded = intent.getStringExtra("message");
            Uri shared = intent.getParcelableExtra("imageUri");
            if (forwarded != null && "Text".equals(intent.getType())) {
                send("0", forwarded);
            } else if (forwarded != null && "Image".equals(intent.getType())) {
                send("1", forwarded);
            } else if (forwarded != null && "Video".equals(intent.getType())) {
                send("2", forwarded);
            } else if (shared != null) {
                send("1", saveImage(shared));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // A chat opened over this one (a forward) took the chat and the rows: this one's again.
        documentId = getIntent().getStringExtra("documentId");
        ChatMessageAdapter.mListData = messages;
        AppController.initSocketHandlerInstance(socketHandler);
        if (!app.isSocketConnected()) {
            AppController.connectSocket();
        }
        loadMessages();
        emitToReceiver(ServerEvents.getCurrentTimeStatus.value);
    }

    @Override
    protected void onPause() {
        resumed = false;
        stickersPopup.dismiss();
        super.onPause();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            send("1", saveImage(data.getData()));
        }
    }

    /**
     * A long-pressed message goes to MessageForwardActivity to be sent to a contact.
     */
    @Override
    public void onMessageLongPressed(ForwardMessageBO forwardMessageBO) {
        Intent intent = new Intent(this, MessageForwardActivity.class);
        intent.putExtra("message", forwardMessageBO);
        intent.setType(forwardMessageBO.getType());
        startActivity(intent);
    }

    private void onSocketEvent(String event, JSONObject jsonObject) {
        boolean fromReceiver = receiverUid.equals(jsonObject.optString("from"));
        if (event.equals(ServerEvents.typing.value)) {
            if (fromReceiver) {
                getSupportActionBar().setSubtitle(R.string.typing);
                handler.removeCallbacks(typingOver);
                handler.postDelayed(typingOver, 3000);
            }
        } else if (event.equals(ServerEvents.changeOnlineStatus.value) || event.equals(ServerEvents.getCurrentTimeStatus.value)) {
            if (fromReceiver) {
                showOnlineStatus(jsonObject.optString("status"), jsonObject.optString("timestamp"));
            }
        } else if (event.equals(ServerEvents.connect.value)) {
            emitToReceiver(ServerEvents.getCurrentTimeStatus.value);
        } else {
            // A message, a tick or history: the store has it, the rows are read again.
            loadMessages();
        }
    }

    private void showOnlineStatus(String status, String timestamp) {
        if (status.equals("1")) {
            onlineStatus = getString(R.string.online);
        } else if (!timestamp.isEmpty()) {
            String seen = Utilities.formatDate(Utilities.tsFromGmt(Utilities.epochtoGmt(timestamp)));
            onlineStatus = getString(R.string.last_seen, seen.substring(0, 5) + seen.substring(8));
        } else {
            onlineStatus = "";
        }
        getSupportActionBar().setSubtitle(onlineStatus);
    }

    /**
     * Sends {from, to} on event to a one-to-one partner (typing, the question for the online
     * status).
     */
    private void emitToReceiver(String event) {
        if (!isGroup) {
            app.emitFrom(event, "to", receiverUid);
        }
    }

    /**
     * Reads the chat's messages from the store into the rows, a date row before each new day. A
     * message already shown keeps its row item, which the adapter changes as it downloads and
     * plays; the store gives its time, ticks and downloaded file.
     */
    private void loadMessages() {
        messages.clear();
        String day = null;
        for (Map<String, Object> m : db.retrieveAllMessages(documentId)) {
            // "HH:mm:ss EEE dd MMM yyyy" in the phone's time zone
            String ts = Utilities.formatDate(Utilities.tsFromGmt((String) m.get("Ts")));
            if (!ts.substring(9).equals(day)) {
                day = ts.substring(9);
                ChatMessageItem date = new ChatMessageItem();
                date.setDate(true);
                date.setTextMessage(day);
                messages.add(date);
            }
            String message = (String) m.get("message");
            int downloadStatus = m.get("downloadStatus") == null ? 0 : ((Number) m.get("downloadStatus")).intValue();
            ChatMessageItem item = items.get((String) m.get("id"));
            if (item == null) {
                item = new ChatMessageItem();
                items.put((String) m.get("id"), item);
                String from = (String) m.get("from");
                item.setMessageId((String) m.get("id"));
                item.setMessageType((String) m.get("messageType"));
                item.setSelf(Boolean.TRUE.equals(m.get("isSelf")));
                item.setDate(Boolean.TRUE.equals(m.get("serverMessage")));
                if (m.get("dataSize") != null) {
                    item.setSize(Formatter.formatShortFileSize(this, ((Number) m.get("dataSize")).longValue()));
                }
                item.setThumbnailPath((String) m.get("thumbnailPath"));
                item.setReceiverUid(receiverUid);
                item.setGroupMessage(isGroup);
                item.setSenderNumber(from);
                if (isGroup && from != null) {
                    item.setSenderName(db.getContactName(app.getContactsDocId(), from));
                }
                setContent(item, message);
            } else if (downloadStatus == 1 && item.getDownloadStatus() == 0) {
                setContent(item, message);
            }
            item.setDownloadStatus(Math.max(downloadStatus, item.getDownloadStatus()));
            item.setTS(ts.substring(0, 5));
            item.setDeliveryStatus((String) m.get("deliveryStatus"));
            messages.add(item);
        }
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(messages.size() - 1);
        if (resumed) {
            markRead();
        }
    }

    /**
     * The message is the text, the sticker's name, the place, the contact card, or the media file
     * (its URL until downloaded).
     */
    private static void setContent(ChatMessageItem item, String message) {
        item.setTextMessage(message);
        item.setImagePath(message);
        item.setVideoPath(message);
        item.setAudioPath(message);
        item.setPlaceInfo(message);
        item.setContactInfo(message);
    }

    /**
     * The chat is seen: nothing in it is new, and the partner gets the read tick (status 3) up to
     * the last message received.
     */
    private void markRead() {
        db.updateChatListOnViewingMessage(documentId);
        String last = null;
        for (ChatMessageItem item : messages) {
            if (!item.isSelf() && !item.isDate()) {
                last = item.getMessageId();
            }
        }
        if (isGroup || last == null || last.equals(readUpTo)) {
            return;
        }
        readUpTo = last;
        app.emitFrom(ServerEvents.messageAck.value, "to", receiverUid, "msgIds", new JSONArray().put(last), "status", "3",
                "doc_id", db.getParticularChatInfo(documentId).get("receiverDocId"));
    }

    /**
     * Shows the message as waiting (clock), keeps it as unsent and sends it when the socket is
     * connected: text, sticker, place and contact over the socket (payload in Base64), an image
     * through AllafenImageHelper and a video through AppController.uploadFile, media already on the
     * server (a forward) as their URL.
     */
    private void send(String type, String payload) {
        String id = UUID.randomUUID().toString();
        Map<String, Object> message = new HashMap<>();
        message.put("id", id);
        message.put("messageType", type);
        message.put("message", payload);
        message.put("isSelf", true);
        message.put("receiverUid", receiverUid);
        message.put("Ts", Utilities.tsInGmt());
        message.put("deliveryStatus", "0");
        db.addNewChatMessage(documentId, message);
        Map<String, Object> unsent = new HashMap<>();
        unsent.put("to", receiverUid);
        unsent.put("toDocId", documentId);
        unsent.put("id", id);
        unsent.put("type", type);
        unsent.put("message", payload);
        unsent.put("messagegroup", isGroup ? "1" : "0");
        db.addUnsentMessage(app.getunsentMessageDocId(), unsent);
        loadMessages();
        if (!app.isSocketConnected()) {
            return;
        }
        try {
            JSONObject obj = new JSONObject().put("from", app.userIdSession).put("to", receiverUid)
                    .put("toDocId", documentId).put("id", id).put("type", type);
            if (!type.equals("0") && payload.startsWith("http")) {
                // A forward of media not downloaded yet: its file is on the server already.
                app.emit(isGroup ? ServerEvents.group.value : ServerEvents.sendMessageToServer.value, obj.put("payload", payload));
            } else if (type.equals("1")) {
                new AllafenImageHelper(app, payload, unsent, obj).execute();
            } else if (type.equals("2")) {
                Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(payload, MediaStore.Video.Thumbnails.MINI_KIND);
                if (thumbnail != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 1, out);
                    obj.put("thumbnail", Base64.encodeToString(out.toByteArray(), Base64.DEFAULT));
                }
                app.uploadFile(Uri.fromFile(new File(payload)), app.userIdSession + id, 2, obj, receiverUid, id, isGroup ? "1" : "0");
            } else {
                obj.put("payload", Base64.encodeToString(payload.getBytes("UTF-8"), Base64.NO_WRAP));
                app.emit(isGroup ? ServerEvents.group.value : ServerEvents.sendMessageToServer.value, obj);
            }
        } catch (JSONException | IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * A copy of a picked or shared image in the media folder; its path.
     */
    private String saveImage(Uri uri) {
        File file = new File(Environment.getExternalStorageDirectory(), "sup/" + UUID.randomUUID() + ".jpg");
        try {
            Utilities.copy(getContentResolver().openInputStream(uri), new FileOutputStream(file));
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return file.getPath();
    }
}
