/*
 * Checks media messages from a peer. Six media messages are kept while the user is offline, and a
 * photo is picked into an offline chat. Connecting sends the photo and delivers the rest: image
 * and video download after a confirm dialog, audio downloads unasked and plays, and sticker,
 * location and contact rows show their content. The full-screen image swipes, forwards and saves.
 * A second test checks that drawing rows starts no dialog for a doodle, that a missing sticker
 * still gets a row, and that rebinding starts one audio download. The tall 480x2000 dp screen lets
 * every row be laid out at once, so row can find each by adapter position.
 */
package com.allafen.app.SocketChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.allafen.app.R;
import com.allafen.app.SocketChat.messageforward.ForwardMessageBO;
import com.allafen.app.SocketChat.messageforward.MessageForwardActivity;
import com.allafen.app.User;
import com.allafen.app.ViewHolders.ViewHolderAudioReceived;
import com.allafen.app.ViewHolders.ViewHolderContactReceived;
import com.allafen.app.ViewHolders.ViewHolderImageReceived;
import com.allafen.app.ViewHolders.ViewHolderLocationReceived;
import com.allafen.app.ViewHolders.ViewHolderReceivedStickers;
import com.allafen.app.ViewHolders.ViewHolderVideoReceived;
import com.allafen.app.Wait;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Media kept for this user while offline arrive on connecting — an image downloaded after the
 * confirmation and shown full screen, audio played, a video opened, a sticker, a place and a
 * contact card — and a photo sent while offline goes out on connecting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp")
public class MediaTest {

    @Rule
    public final User user = new User();

    /**
     * The row of the message, once the rows are laid out.
     */
    private static RecyclerView.ViewHolder row(ChatMessagesScreen screen, String id) {
        // Idles the main looper, then finds the message's index in the static adapter list. It
        // returns null if the id is absent or its row is not laid out.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < ChatMessageAdapter.mListData.size(); i++) {
            if (id.equals(ChatMessageAdapter.mListData.get(i).getMessageId())) {
                return ((RecyclerView) screen.findViewById(R.id.chat_messages)).findViewHolderForAdapterPosition(i);
            }
        }
        return null;
    }

    /**
     * Presses the positive button of the latest dialog, taken as a support-library AlertDialog.
     */
    private static void confirmDownload() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Downloaded media lands in the "sup" folder of external storage, named after the sender's
     * number and message id.
     */
    private static File media(String name) {
        return new File(Environment.getExternalStorageDirectory(), "sup/" + name);
    }

    private static byte[] sticker(AppController app) throws Exception {
        byte[] picture = new byte[1000];
        try (InputStream in = app.getAssets().open("stickers/sun.png")) {
            // Trims the buffer to the byte count returned by one read of the sticker asset.
            return Arrays.copyOf(picture, in.read(picture));
        }
    }

    @Test
    public void mediaKeptWhileOfflineArriveAndPlay() throws Exception {
        String me = user.me;
        AppController app = user.app;
        Peer peer = user.peer("1");
        byte[] picture = sticker(app);
        // NO_WRAP keeps the thumbnail free of line breaks inside the JSON.
        String thumbnail = Base64.encodeToString(picture, Base64.NO_WRAP);
        String imageUrl = Peer.upload(peer.number + "p1.jpg", picture);
        // The message types asserted below are "1" image, "5" audio, "2" video, "6" sticker, "3"
        // location and "4" contact; the JSON carries dataSize and thumbnail.
        peer.send(me, "p1", "1", imageUrl, new JSONObject().put("dataSize", picture.length).put("thumbnail", thumbnail));
        peer.send(me, "p2", "5", Peer.upload(peer.number + "p2.mp3", new byte[300]), new JSONObject().put("dataSize", 300));
        peer.send(me, "p3", "2", Peer.upload(peer.number + "p3.mp4", new byte[500]), new JSONObject().put("dataSize", 500).put("thumbnail", thumbnail));
        peer.send(me, "p4", "6", "sun.png", null);
        peer.send(me, "p5", "3", "(3.1, 101.6)@@Kuala Lumpur", null);
        peer.send(me, "p6", "4", "Ali@@+60123456/mobile", null);

        // Offline, a photo is picked and waits.
        final ChatMessagesScreen screen = ChatMessagesScreenTest.openChat(app, peer.number).get();
        // The photo is written to a file so the picker's result can be a file URI.
        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(picture);
        }
        screen.findViewById(R.id.chat_photo).performClick();
        // Answers the picker the screen started with the photo's URI while the user is still
        // offline.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        user.logIn();
        AppController.connectSocket();
        JSONObject sent = peer.next("sendMessageToServer");
        assertEquals("1", sent.getString("type"));
        // The sent photo's payload is a URL that answers 200, so it was uploaded before sending.
        assertEquals(200, Peer.get(sent.getString("payload")));
        Wait.until("the media rows", () -> row(screen, "p6") != null);

        // The image: confirmed, downloaded, deleted on the server, shown.
        row(screen, "p1").itemView.findViewById(R.id.imgshow).performClick();
        // The dialog text gives the file size as Formatter.formatShortFileSize renders
        // picture.length.
        assertEquals("Do you want to download this " + Formatter.formatShortFileSize(screen, picture.length) + " size image?",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        confirmDownload();
        Wait.until("the image downloaded", () -> media(peer.number + "p1.jpg").exists()
                && ((ViewHolderImageReceived) row(screen, "p1")).download.getVisibility() == View.GONE);
        // Once the image is downloaded, the server's copy is removed, so the URL answers 404.
        Wait.until("the server's copy deleted", () -> Peer.get(imageUrl) == 404);

        // Audio downloads by itself and plays where no music app takes it.
        shadowOf(app).checkActivities(true);
        Wait.until("the audio downloaded", () -> media(peer.number + "p2.mp3").exists()
                && ((ViewHolderAudioReceived) row(screen, "p2")).seekbarLayout.getVisibility() == View.VISIBLE);
        // Registers a 2000 ms duration for the downloaded file, so ShadowMediaPlayer can prepare
        // it and the seek bar gets that length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(media(peer.number + "p2.mp3"))),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        ViewHolderAudioReceived audio = (ViewHolderAudioReceived) row(screen, "p2");
        audio.playButton.performClick();
        assertEquals(View.VISIBLE, audio.pauseButton.getVisibility());
        assertEquals(2000, audio.seekBar.getMax());

        // The video: confirmed, downloaded, then opened in FullScreenVideo.
        row(screen, "p3").itemView.findViewById(R.id.vidshow).performClick();
        confirmDownload();
        Wait.until("the video downloaded", () -> media(peer.number + "p3.mp4").exists()
                && ((ViewHolderVideoReceived) row(screen, "p3")).download.getVisibility() == View.GONE);
        row(screen, "p3").itemView.findViewById(R.id.vidshow).performClick();
        Intent video = shadowOf(screen).getNextStartedActivity();
        assertEquals(FullScreenVideo.class.getName(), video.getComponent().getClassName());
        Robolectric.buildActivity(FullScreenVideo.class, video).setup();

        assertNotNull(((ViewHolderReceivedStickers) row(screen, "p4")).imageView.getDrawable());
        assertEquals(3.1, ((ViewHolderLocationReceived) row(screen, "p5")).positionSelected.latitude, 0);
        assertEquals("+60123456", ((ViewHolderContactReceived) row(screen, "p6")).contactNumber.getText().toString());

        // Last, as the chat stays behind the full screen: a swipe goes on to the next image, which
        // is forwarded.
        row(screen, "p1").itemView.findViewById(R.id.imgshow).performClick();
        FullScreenImage full = Robolectric.buildActivity(FullScreenImage.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        String first = full.getTitle().toString();
        View image = full.findViewById(R.id.imgDisplay);
        // A drag from x 0 to x 400 in 10 ms counts as a swipe, which must change the title to
        // another image.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 100, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 400, 100, 0));
        assertTrue(!first.equals(full.getTitle().toString()));
        shadowOf(full).clickMenuItem(R.id.nav_forward);
        Intent forward = shadowOf(full).getNextStartedActivity();
        assertEquals(MessageForwardActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals("Image", ((ForwardMessageBO) forward.getParcelableExtra("message")).getType());

        // Saving tells of it on the main thread and leaves no thread behind.
        shadowOf(full).clickMenuItem(R.id.nav_download);
        // Saving must toast on the main thread and leave no running thread with a FullScreenImage
        // frame on its stack.
        Wait.until("the saved toast, the timer's thread ended", () -> app.getString(R.string.message_image_added_to_gallery)
                .equals(ShadowToast.getTextOfLatestToast()) && Thread.getAllStackTraces().values().stream().noneMatch(stack ->
                Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith(FullScreenImage.class.getName()))));

        // An image not among this chat's, opened after a larger chat left the position high, is
        // the one forwarded.
        FullScreenImage.ImgPosition = 10;
        FullScreenImage other = Robolectric.buildActivity(FullScreenImage.class,
                new Intent(app, FullScreenImage.class).putExtra("imagePath", photo.getPath())).setup().get();
        shadowOf(other).clickMenuItem(R.id.nav_forward);
        assertEquals(photo.getPath(), ((ForwardMessageBO) shadowOf(other).getNextStartedActivity().getParcelableExtra("message")).getContent());
    }

    /**
     * A doodle asks on a tap, not when its row is drawn, and once downloaded shows the file; a
     * sticker this phone lacks still gets its row; an audio that arrives is fetched once, however
     * often the rows are drawn while it downloads.
     */
    @Test
    public void doodleStickerAndAudioRows() throws Exception {
        String me = user.me;
        AppController app = user.app;
        Peer peer = user.peer("1");
        peer.send(me, "d1", "7", Peer.upload(peer.number + "d1.jpg", sticker(app)), null);
        peer.send(me, "s1", "6", "moon.png", null);
        user.logIn();
        final ChatMessagesScreen screen = ChatMessagesScreenTest.openChat(app, peer.number).get();
        AppController.connectSocket();
        Wait.until("the rows", () -> row(screen, "s1") != null);

        // The downloads' background work waits while the rows are drawn again.
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the audio download stays pending while
        // rows are rebound.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        String audio = Peer.upload(peer.number + "a1.mp3", new byte[300]);
        peer.awaitOnline(me);
        peer.send(me, "a1", "5", audio, new JSONObject().put("dataSize", 300));
        Wait.until("the audio row", () -> row(screen, "a1") != null);
        // Two rebinds while the download is pending must log the audio URL under "log009 " only
        // once, meaning one fetch.
        for (int i = 0; i < 2; i++) {
            ((RecyclerView) screen.findViewById(R.id.chat_messages)).getAdapter().notifyDataSetChanged();
            row(screen, "a1");
        }
        assertEquals(1, ShadowLog.getLogsForTag("log009 ").stream().filter(l -> l.msg.equals("url: " + audio)).count());
        // Restores the default executor, then runs the held work off the main thread.
        ShadowPausedAsyncTask.overrideExecutor(null);
        new Thread(() -> held.forEach(Runnable::run)).start();
        Wait.until("the audio downloaded", () -> media(peer.number + "a1.mp3").exists()
                && ((ViewHolderAudioReceived) row(screen, "a1")).seekbarLayout.getVisibility() == View.VISIBLE);
        // Neither the doodle nor the audio has asked anything while its row was drawn.
        assertNull(ShadowDialog.getLatestDialog());

        row(screen, "d1").itemView.findViewById(R.id.imgshow).performClick();
        confirmDownload();
        File doodle = media(peer.number + "d1.jpg");
        Wait.until("the doodle downloaded", () -> doodle.exists()
                && ((ViewHolderImageReceived) row(screen, "d1")).download.getVisibility() == View.GONE);
        row(screen, "d1").itemView.findViewById(R.id.imgshow).performClick();
        // Once downloaded, a tap opens the local file path instead of asking again.
        assertEquals(doodle.getPath(), shadowOf(screen).getNextStartedActivity().getStringExtra("imagePath"));
    }
}
