/*
 * Drives group chat through the app's real screens. A, the signed-in user, picks contacts, names a
 * group, sends and receives messages, renames the group, sets its picture and loses members. Each
 * Peer receives the group events the app emits for B, C or D and can emit events back to the app.
 * got picks out the event that follows each action by its groupType, and the assertions check both
 * that event's fields and A's own screens or store. logIn must run before any screen is built, so
 * that contacts exist and the socket is connected.
 */
package com.allafen.app.GroupChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.allafen.app.Database.CouchDbController;
import com.allafen.app.Home.MainActivity;
import com.allafen.app.Profile.ProfileScreen;
import com.allafen.app.R;
import com.allafen.app.SocketChat.AppController;
import com.allafen.app.SocketChat.ChatMessagesScreen;
import com.allafen.app.SocketChat.Peer;
import com.allafen.app.User;
import com.allafen.app.ViewHolders.ViewHolderChat;
import com.allafen.app.Wait;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Groups against the server stand-in: A is the app; B, C and D are other phones that keep the group
 * events they get.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    /**
     * The rule supplies the app and the signed-in number me. b, c and d add the suffixes 1, 2 and
     * 3, the same suffixes the tests pass to user.peer.
     */
    @Rule
    public final User user = new User();
    private final AppController app = user.app;
    private final CouchDbController db = app.getDbController();
    private final String a = user.me, b = a + "1", c = a + "2", d = a + "3";

    /**
     * Reads the arguments as alternating keys and values; json("groupType", 8, "groupId", id)
     * gives {"groupType":8,"groupId":id}. An odd count or a non-String key throws inside the try
     * and surfaces as an AssertionError.
     */
    private static JSONObject json(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return o;
    }

    private static JSONObject got(Peer phone, int groupType) {
        // optInt yields 0 for a missing groupType, so such an event never matches the non-zero
        // types used here.
        return phone.next("group", e -> e.optInt("groupType") == groupType);
    }

    /** A logs in with B, C and D among the contacts. */
    private void logIn() {
        user.logIn();
        List<Map<String, String>> contacts = new ArrayList<>();
        for (String n : Arrays.asList(b, c, d)) {
            Map<String, String> m = new HashMap<>();
            m.put("contactUid", n);
            // Each display name takes the number's last digit, so b becomes "Friend 1".
            m.put("contactName", "Friend " + n.charAt(n.length() - 1));
            contacts.add(m);
        }
        db.addNewFriend(app.getContactsDocId(), contacts);
        AppController.connectSocket();
        // Later steps emit through the socket, so the test waits here until A is online.
        Wait.until("A online", app::isSocketConnected);
    }

    /** A names a group of the picked members; returns its id. */
    private String create(Peer bSees, String... picked) {
        // The members go under "mylist", the same extra that SelectPeopleForGroupChat fills, as
        // the first test asserts.
        Intent intent = new Intent(app, GroupCreation.class).putStringArrayListExtra("mylist", new ArrayList<>(Arrays.asList(picked)));
        Activity creation = Robolectric.buildActivity(GroupCreation.class, intent).setup().get();
        ((EditText) creation.findViewById(R.id.group_name)).setText("Trip");
        creation.findViewById(R.id.group_create).performClick();
        Wait.until("the group made", creation::isFinishing);
        // The id comes from B's creation event (type 1), so B must be among the picked members.
        return got(bSees, 1).optString("groupId");
    }

    private static void tap(RecyclerView list, int position) {
        // Advancing the main looper clock half a second keeps consecutive taps from counting as a
        // double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // no double tap;
        // The row has to be laid out already; otherwise findViewByPosition returns null and
        // reading its position throws.
        View row = list.getLayoutManager().findViewByPosition(position);
        long t = SystemClock.uptimeMillis();
        // DOWN then UP, 10 ms apart, 1 px inside the row's corner, make one tap on that row.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row.getX() + 1, row.getY() + 1, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, row.getX() + 1, row.getY() + 1, 0));
    }

    @Test
    public void aMakesAGroupThatChangesAndLosesMembers() throws Exception {
        Peer bSees = user.peer("1"), cSees = user.peer("2");
        logIn();
        SelectPeopleForGroupChat pick = Robolectric.setupActivity(SelectPeopleForGroupChat.class);
        pick.findViewById(R.id.doneButton).performClick();
        // Done with nothing picked only shows a toast and starts no screen.
        assertEquals("Please select atleast one member", ShadowToast.getTextOfLatestToast());
        RecyclerView list = pick.findViewById(R.id.listContactsgroup);
        // A picked contact leaves the list, so three taps at position 0 take B, C and D in turn.
        tap(list, 0); // B, C, D, then D's chip taken off again
        tap(list, 0);
        tap(list, 0);
        ((ViewGroup) pick.findViewById(R.id.maincontainer)).getChildAt(2).findViewById(R.id.removeicon).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        pick.findViewById(R.id.doneButton).performClick();
        Intent name = shadowOf(pick).getNextStartedActivity();
        assertEquals(Arrays.asList(b, c), name.getStringArrayListExtra("mylist"));
        GroupCreation creation = Robolectric.buildActivity(GroupCreation.class, name).setup().get();
        ((EditText) creation.findViewById(R.id.group_name)).setText("Trip");
        creation.findViewById(R.id.group_create).performClick();
        Wait.until("the group made", creation::isFinishing);

        // After creation, the chat screen starts with the group id as receiverUid and the chat's
        // document id.
        Intent open = shadowOf(creation).getNextStartedActivity();
        String groupId = open.getStringExtra("receiverUid"), docId = open.getStringExtra("documentId");
        assertEquals(groupId, got(bSees, 1).getString("groupId"));
        assertEquals(groupId, got(cSees, 1).getString("groupId"));
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
        RecyclerView rows = home.findViewById(R.id.rv);
        Wait.until("the group in A's chat list", () -> rows.findViewHolderForAdapterPosition(0) != null
                && "Trip".equals(((ViewHolderChat) rows.findViewHolderForAdapterPosition(0)).storeName.getText().toString()));
        ChatMessagesScreen chat = Robolectric.buildActivity(ChatMessagesScreen.class, open).setup().get();
        ((EditText) chat.findViewById(R.id.chat_input)).setText("hello");
        chat.findViewById(R.id.chat_send).performClick();
        // The type 9 message event reaches B with A as sender. C's payload decodes from Base64 to
        // the typed text.
        assertEquals(a, got(bSees, 9).getString("from"));
        assertEquals("hello", new String(Base64.decode(got(cSees, 9).getString("payload"), Base64.DEFAULT)));
        // C answers: A stores it.
        cSees.emit("group", json("groupType", 9, "to", groupId, "id", "m1", "type", "0",
                "payload", Base64.encodeToString("hi".getBytes(), Base64.NO_WRAP)));
        // A type 9 event addressed to the group id is stored in the group's chat document under
        // its own id.
        Wait.until("A stores it", () -> db.checkAlreadyExists(docId, "m1"));

        chat.findViewById(R.id.toolbar).performClick();
        ProfileScreen profile = Robolectric.buildActivity(ProfileScreen.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        ListView members = profile.findViewById(R.id.profile_members);
        // The profile lists A, B and C.
        assertEquals(3, members.getAdapter().getCount());

        profile.findViewById(R.id.profile_group_name).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) rename.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText("Trip 2");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming sends C a type 6 event with the new name, and A's profile title follows.
        assertEquals("Trip 2", got(cSees, 6).getString("groupName"));
        TextView title = profile.findViewById(R.id.profile_group_name);
        Wait.until("A sees the name", () -> title.getText().toString().equals("Trip 2"));

        profile.findViewById(R.id.profile_group_pic).performClick();
        File jpg = File.createTempFile("pic", ".jpg");
        Files.write(jpg.toPath(), new byte[]{1, 2, 3});
        // The picker's result is a small temp JPEG's file URI.
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(jpg)));
        String pic = got(bSees, 2).getString("profilePic");
        assertTrue(pic, pic.contains("/media/"));
        // The type 2 event carries an uploaded URL containing "/media/". A stores the same URL as
        // the chat's imageUrl.
        Wait.until("A's picture", () -> pic.equals(db.getChatReceiverDetails(docId).get("imageUrl")));

        // B leaves; A removes C.
        bSees.emit("group", json("groupType", 8, "groupId", groupId));
        // B's type 8 event drops A's member list from three to two.
        Wait.until("B gone at A", () -> members.getAdapter().getCount() == 2);
        members.performItemClick(null, 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals(c, got(cSees, 4).getString("memNum"));
        Wait.until("C gone at A", () -> members.getAdapter().getCount() == 1);
    }

    @Test
    public void aAddsAMemberFromTheGroupProfile() throws Exception {
        Peer bSees = user.peer("1"), dSees = user.peer("3");
        logIn();
        // The group starts with A and B only.
        String groupId = create(bSees, b);
        Intent open = new Intent(app, ProfileScreen.class).putExtra("receiverUidchat", groupId)
                .putExtra("receiverNamechat", "Trip").putExtra("documentIdchat", app.findDocumentIdOfReceiver(groupId));
        ProfileScreen profile = Robolectric.buildActivity(ProfileScreen.class, open).setup().get();

        profile.findViewById(R.id.profile_add_member).performClick();
        Intent add = shadowOf(profile).getNextStartedActivity();
        SelectMembersToAdd select = Robolectric.buildActivity(SelectMembersToAdd.class, add).setup().get();
        ListView contacts = select.findViewById(R.id.listContacts);
        assertEquals(2, contacts.getAdapter().getCount()); // C and D; B is in the group
        EditText search = select.findViewById(R.id.searchContacts);
        // "3" matches only D's number. Clearing the search and filtering again checks that the
        // filter reapplies after being emptied.
        search.setText("3");
        Wait.until("only D offered", () -> contacts.getAdapter().getCount() == 1);
        search.setText("");
        Wait.until("C and D again", () -> contacts.getAdapter().getCount() == 2);
        search.setText("3");
        Wait.until("only D again", () -> contacts.getAdapter().getCount() == 1);
        contacts.performItemClick(null, 0, 0); // D, the one row shown

        // D receives a type 16 event with the group name, and B a type 5 event naming D as the new
        // member.
        assertEquals("Trip", got(dSees, 16).getString("groupName"));
        assertEquals(d, got(bSees, 5).getString("memNum"));
        Wait.until("back to the profile", select::isFinishing);
        Intent back = shadowOf(select).getNextStartedActivity();
        // Adding a member finishes the picker and starts the profile again, which now lists A, B
        // and D.
        assertEquals(ProfileScreen.class.getName(), back.getComponent().getClassName());
        ListView members = Robolectric.buildActivity(ProfileScreen.class, back).setup().get().findViewById(R.id.profile_members);
        assertEquals(3, members.getAdapter().getCount());
    }
}
