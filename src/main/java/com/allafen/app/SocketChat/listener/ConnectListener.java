/*
 * Reacts to the socket's connect event. It notifies the registered callback, swaps the
 * internet-checking service for HeartBeatService, and announces the user as online. It then runs a
 * fixed series of AppController calls and resends every message stored as unsent. For each unsent
 * row it rebuilds a JSON object and, depending on the row's type, emits it directly, hands it to
 * AllafenImageHelper, or copies the media file and passes it to AppController.uploadFile.
 */
package com.allafen.app.SocketChat.listener;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.allafen.app.SocketChat.AppController;
import com.allafen.app.SocketChat.ServerEvents;
import com.allafen.app.SocketChat.Utilities;
import com.allafen.app.SocketChat.service.HeartBeatService;
import com.allafen.app.Utilities.Logger;
import com.allafen.app.Utilities.SessionManager;
import com.allafen.app.Utilities.AllafenImageHelper;

import io.socket.emitter.Emitter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectListener implements Emitter.Listener, SocketResponse
{
    private static final Logger LOGGER = Logger.getLogger(ConnectListener.class);

    /**
     * Lazily created single instance returned by instance(); every caller shares it and therefore
     * shares its one callback.
     */
    private static ConnectListener instance;
    /**
     * Receiver for the connect notification; while it is null, call() skips the notification but
     * still does all the reconnect work.
     */
    private SocketResponseCallback callback;

    public static ConnectListener instance()
    {
        if(instance == null) instance = new ConnectListener();
        return instance;
    }

    @Override
    public void iniSocketResponseCallback(SocketResponseCallback callback)
    {
        // Replaces any earlier callback, so only the last registered receiver is notified.
        this.callback = callback;
    }

    @Override
    public void call(Object... args)
    {
        LOGGER.debug("ConnectListener :: ");

        if(callback != null)
        {
            // An exception thrown by the callback is only logged, so the service switch and resend
            // steps below still run.
            try
            {
                callback.onHandleJSONObjectResponse(ServerEvents.connect.value, new JSONObject());
            }
            catch (Exception e)
            {
                LOGGER.error(e.getMessage(), e);
            }
        }


        // Starts HeartBeatService and stops the internet-checking service; DisconnectListener
        // starts that checking service again, so the two listeners toggle between them as the
        // connection comes and goes.
        AppController.getInstance().startService(new Intent(AppController.getInstance(), HeartBeatService.class));

        AppController.getInstance().stopInternetCheckingService();

        // Sends status "1" through the heartbeat and to contacts, the counterpart of the "0" sent
        // by DisconnectListener, then makes the AppController fetch calls in this fixed order
        // before anything is resent.
        AppController.getInstance().emitHeartbeat("1");
        AppController.getInstance().informContactsOfChangingStatus("1");
        AppController.getInstance().getAcknow();
        AppController.getInstance().GetAllChatMessage();
        AppController.getInstance().getLatestStatus();
        AppController.getInstance().getgroupnewCreated();
        AppController.getInstance().getgroupchatHistory();
        AppController.getInstance().getgroupAdded();
        AppController.getInstance().getGroupAddedWhenOffline();

        // A null document id means there is nowhere to read unsent messages from, so resending is
        // skipped entirely; current_user becomes the "from" of every resent message.
        String documentId = AppController.getInstance().getunsentMessageDocId();
        String current_user = SessionManager.getInstance(AppController.getInstance()).getPhoneNumberOfCurrentUser();

        if (documentId != null)
        {
            ArrayList<Map<String, Object>> arr = AppController.getInstance().getDbController().getUnsentMessages(documentId);

            if (arr.size() > 0)
            {
                for (int i = 0; i < arr.size(); i++)
                {
                    Map<String, Object> m = arr.get(i);

                    JSONObject obj = new JSONObject();

                    // Errors are caught per row: a JSONException or OutOfMemoryError is logged and
                    // the loop moves on to the next unsent message.
                    try
                    {
                        obj.put("from", current_user);
                        obj.put("to", m.get("to"));

                        // Rows are expected to hold String values under type, message and id; type
                        // picks the branch below, and a type that matches no branch leaves the row
                        // unsent.
                        String msgType = (String) m.get("type");
                        String msgPayload = (String) m.get("message");
                        LOGGER.debug("message :: " + msgPayload);
                        String msgID = (String) m.get("id");
                        obj.put("toDocId", m.get("toDocId"));
                        obj.put("id", msgID);
                        obj.put("type", msgType);

                        // Types "0", "6", "3" and "4" share one path: Base64-encode the UTF-8
                        // payload, emit, then stamp the stored message with the current GMT time.
                        // For example, "hi" encodes to "aGk=" followed by the newline that
                        // Base64.DEFAULT appends, and trim() removes that newline.
                        if (msgType.equals("0"))
                        {
                            try
                            {
                                // UTF-8 is a charset every Java platform must support, so this
                                // catch is not expected to run; if it did, the message would still
                                // be emitted without a payload.
                                obj.put("payload", Base64.encodeToString(msgPayload.getBytes("UTF-8"), Base64.DEFAULT).trim());
                            }
                            catch (UnsupportedEncodingException e)
                            {
                                LOGGER.error(e.getMessage(), e);
                            }

                            // Each row needs a messagegroup value: "0" sends through
                            // sendMessageToServer, and any other value sends through the group
                            // event.
                            if (m.get("messagegroup").equals("0"))
                                AppController.getInstance().emit(ServerEvents.sendMessageToServer.value, obj);
                            else
                                AppController.getInstance().emit(ServerEvents.group.value, obj);

                            String currentTimestamp = Utilities.tsInGmt();

                            // The stored copy is located through the receiver's document id and
                            // given the resend time from Utilities.tsInGmt(), replacing its
                            // earlier timestamp.
                            String messageDocId = AppController.getInstance()
                                    .findDocumentIdOfReceiver((String) m.get("to"));

                            // update timesstamop of unsend message

                            AppController.getInstance().getDbController()
                                    .updateMessageTs(messageDocId, msgID, currentTimestamp);

                        }
                        else if (msgType.equals("6"))
                        {
                            try
                            {
                                obj.put("payload", Base64.encodeToString(msgPayload.getBytes("UTF-8"), Base64.DEFAULT).trim());
                            }
                            catch (UnsupportedEncodingException e)
                            {
                                LOGGER.error(e.getMessage(), e);
                            }

                            if (m.get("messagegroup").equals("0"))
                                AppController.getInstance().emit(ServerEvents.sendMessageToServer.value, obj);
                            else
                                AppController.getInstance().emit(ServerEvents.group.value, obj);

                            String currentTimestamp = Utilities.tsInGmt();

                            String messageDocId = AppController.getInstance()
                                    .findDocumentIdOfReceiver((String) m.get("to"));

                            // update timesstamop of unsend message

                            AppController.getInstance().getDbController()
                                    .updateMessageTs(messageDocId, msgID, currentTimestamp);


                        }
                        else if (msgType.equals("7") || "1".equals(msgType))
                        {
                            // Types "7" and "1" are handed to AllafenImageHelper with the stored
                            // map and the partly filled JSON object.
                            AllafenImageHelper mImageHelper = new AllafenImageHelper(AppController.getInstance(), msgPayload, m, obj);
                            mImageHelper.execute();
                        }
                        else if (msgType.equals("2"))
                        {
                            // An empty path means there is no file to send, so this row is skipped
                            // without an upload.
                            if (msgPayload.isEmpty()) continue;

                            File file = new File(msgPayload);
                            // The file at the stored path is read into memory and written out
                            // again through convertByteArrayToFileToUpload with msgID and the .mp4
                            // suffix; that copy is what gets uploaded, while the thumbnail is
                            // taken from the original path.
                            byte[] bytes = AppController.getInstance().convertFileToByteArray(file);

                            Uri fileUri = Uri.fromFile(AppController.getInstance().convertByteArrayToFileToUpload(bytes, msgID, ".mp4"));

                            if (fileUri != null)
                            {
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // MINI_KIND asks the platform for a small video frame; if none can
                                // be made, the row is skipped and nothing is uploaded.
                                Bitmap bitmap_thumb = ThumbnailUtils.createVideoThumbnail(msgPayload, MediaStore.Video.Thumbnails.MINI_KIND);

                                if (bitmap_thumb == null) continue;

                                // JPEG quality 1 on the 0 to 100 scale keeps the Base64 thumbnail
                                // carried inside the JSON object very small.
                                bitmap_thumb.compress(Bitmap.CompressFormat.JPEG, 1, baos);
                                byte[] thumb = baos.toByteArray();
                                try
                                {
                                    baos.close();
                                }
                                catch (IOException e)
                                {
                                    LOGGER.error(e.getMessage(), e);
                                }

                                // This value is not trimmed.
                                obj.put("thumbnail", Base64.encodeToString(thumb, Base64.DEFAULT));

                                // The upload key is userIdSession followed by msgID, and 2 is
                                // passed as the type together with the object built so far, the
                                // receiver, the id and the group flag; unlike the inline types, no
                                // timestamp is updated here.
                                AppController.getInstance().uploadFile(fileUri,
                                        AppController.getInstance().userIdSession + msgID, 2, obj, (String) m.get("to"),
                                        msgID, (String) m.get("messagegroup"));
                            }

                        }
                        else if (msgType.equals("3"))
                        {
                            try
                            {
                                obj.put("payload", Base64.encodeToString(msgPayload.getBytes("UTF-8"), Base64.DEFAULT).trim());
                            }
                            catch (UnsupportedEncodingException e)
                            {
                                LOGGER.error(e.getMessage(), e);
                            }

                            if (m.get("messagegroup").equals("0"))
                                AppController.getInstance().emit(ServerEvents.sendMessageToServer.value, obj);
                            else
                                AppController.getInstance().emit(ServerEvents.group.value, obj);


                            String currentTimestamp = Utilities.tsInGmt();
                            String messageDocId = AppController.getInstance()
                                    .findDocumentIdOfReceiver((String) m.get("to"));

                            // update timestamp of unsent message

                            AppController.getInstance().getDbController()
                                    .updateMessageTs(messageDocId, msgID, currentTimestamp);

                        }
                        else if (msgType.equals("4"))
                        {
                            try
                            {
                                obj.put("payload", Base64.encodeToString(msgPayload.getBytes("UTF-8"), Base64.DEFAULT).trim());
                            }
                            catch (UnsupportedEncodingException e)
                            {
                                LOGGER.error(e.getMessage(), e);
                            }

                            if (m.get("messagegroup").equals("0"))
                                AppController.getInstance().emit(ServerEvents.sendMessageToServer.value, obj);
                            else
                                AppController.getInstance().emit(ServerEvents.group.value, obj);


                            String currentTimestamp = Utilities.tsInGmt();

                            String messageDocId = AppController.getInstance()
                                    .findDocumentIdOfReceiver((String) m.get("to"));

                            // update timesstamop of unsend message

                            AppController.getInstance().getDbController()
                                    .updateMessageTs(messageDocId, msgID, currentTimestamp);

                        }
                        else if (msgType.equals("5"))
                        {
                            // Follows the same file-copy path as type "2", but with an .mp3 suffix
                            // and type 5, and without a thumbnail, so a failed thumbnail cannot
                            // skip this row.
                            File file = new File(msgPayload);
                            byte[] bytes = AppController.getInstance().convertFileToByteArray(file);

                            Uri fileUri = Uri.fromFile(AppController.getInstance().convertByteArrayToFileToUpload(bytes, msgID, ".mp3"));

                            if (fileUri != null)
                            {
                                AppController.getInstance().uploadFile(fileUri,
                                        AppController.getInstance().userIdSession + msgID, 5, obj,
                                        (String) m.get("to"), msgID, (String) m.get("messagegroup"));
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        LOGGER.error(e.getMessage(), e);
                    }
                    catch (OutOfMemoryError e)
                    {
                        LOGGER.error(e.getMessage(), e);
                    }
                }
            }
        }
    }
}
