package com.allafen.app.SocketChat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.allafen.app.ContactSync.SettingContact;
import com.allafen.app.Home.MainActivity;
import com.allafen.app.R;
import com.allafen.app.Utilities.SessionManager;
import com.allafen.app.ViewHolders.ViewHolderChat;
import com.allafen.app.Wait;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J5 with J7: a message kept while offline comes with GetMessages on connecting, a second one
 * arrives live, both show in the chat list, and the row opens the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

    private final AppController app = (AppController) RuntimeEnvironment.getApplication();
    private final SessionManager session = SessionManager.getInstance(app);
    private Peer peer;

    @After
    public void logOut() {
        session.isLoggedIn(false);
        session.isNumberVerified(false);
        peer.close();
    }

    private static ViewHolderChat firstRow(RecyclerView rows) {
        shadowOf(Looper.getMainLooper()).idle();
        return (ViewHolderChat) rows.findViewHolderForAdapterPosition(0);
    }

    @Test
    public void messagesShowInTheListAndTheRowOpensTheChat() throws Exception {
        String me = "+64" + System.nanoTime() % 1000000000L;
        session.setPhoneNumberOfCurrentUser(me);
        peer = new Peer(me + "1");
        peer.send(me, "p1", "0", "first", null);

        session.isLoggedIn(true);
        session.isNumberVerified(true);
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
        final RecyclerView rows = (RecyclerView) home.findViewById(R.id.rv);
        Wait.until("the message kept while offline", () -> firstRow(rows) != null
                && "first".equals(firstRow(rows).newMessage.getText().toString()));
        peer.send(me, "p2", "0", "second", null);
        Wait.until("the live message", () -> firstRow(rows) != null
                && "second".equals(firstRow(rows).newMessage.getText().toString())
                && "2".equals(firstRow(rows).newMessageCount.getText().toString()));
        assertEquals(peer.number, firstRow(rows).storeName.getText().toString());

        View row = firstRow(rows).itemView;
        long now = SystemClock.uptimeMillis();
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(peer.number, chat.getStringExtra("receiverUid"));
        final ChatMessagesScreen screen = Robolectric.buildActivity(ChatMessagesScreen.class, chat).setup().get();
        assertEquals("second", ChatMessageAdapter.mListData.get(ChatMessageAdapter.mListData.size() - 1).getTextMessage());
        peer.awaitTick("3");

        shadowOf(home).clickMenuItem(R.id.chatsceen_chatIcon);
        assertEquals(SettingContact.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
