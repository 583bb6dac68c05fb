/*
 * Robolectric tests of contacts: the Contacts fragment hosted in a bare AppCompatActivity, the
 * SettingContact new-chat screen, the SelectMembersToAdd picker and the status screen. Each test
 * first logs in with the session name Anna. Contacts get in one of two ways: written straight into
 * the local contacts document with store, or registered on the server over HTTP with register and
 * then added through the app's own dialogs and QR scan. Rows are read by building adapter views,
 * and idle flushes the main looper after any change whose effect is posted.
 */
package com.allafen.app.ContactSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.allafen.app.GroupChat.SelectMembersToAdd;
import com.allafen.app.Profile.Settings;
import com.allafen.app.Profile.Status;
import com.allafen.app.R;
import com.allafen.app.Signup.SmsVerification;
import com.allafen.app.SocketChat.AppController;
import com.allafen.app.SocketChat.ChatMessagesScreen;
import com.allafen.app.SocketChat.Peer;
import com.allafen.app.User;
import com.allafen.app.Wait;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Contacts tab, the new-chat screen (SettingContact) and the status against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    @Rule
    public final User user = new User();
    private final AppController app = user.app;
    private final String me = user.me;

    /**
     * Runs before every test; the name is put on the session before logIn is called.
     */
    @Before
    public void logIn() {
        user.session.setNameOfCurrentUser("Anna");
        user.logIn();
    }

    @Test
    public void addsFriendsByIdAndQrSearchesAndOpensAChat() throws Exception {
        // Both friends exist only on the server at this point; the JSON they return carries the
        // userID and qr that the add dialogs use below.
        JSONObject bob = register(me + "1", "Bob", "Hi");
        JSONObject cleo = register(me + "2", "Cleo", "Busy");
        // Uses the code that the Login endpoint returns for me; the "+" in the number is sent as
        // %2B so form encoding does not turn it into a space.
        SmsVerification sms = Robolectric.buildActivity(SmsVerification.class, new Intent().putExtra("msisdn", me)).setup().get();
        ((EditText) sms.findViewById(R.id.smsCode)).setText(Peer.post("9000/api/Login", "msisdn=" + me.replace("+", "%2B")).getString("code"));
        sms.findViewById(R.id.verifyButton).performClick();
        // The QR code must reach the session through verification alone, before Settings has ever
        // been opened; Settings is then checked to show the unique id.
        Wait.until("my QR code, Settings not visited", () -> !user.session.getCurrentUserQr().isEmpty());
        assertEquals(user.session.getCurrentUserUniqueId(), ((TextView) Robolectric.setupActivity(Settings.class).findViewById(R.id.settings_id)).getText().toString());

        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new Contacts()).commitNow();
        idle();
        ListView list = (ListView) activity.findViewById(R.id.listContacts);

        // The contact icon opens a choice dialog. Its negative button leads to an id-entry dialog,
        // whose EditText is found by searching the dialog's view tree, and that dialog's positive
        // button adds the user with the typed id.
        shadowOf(activity).clickMenuItem(R.id.chats_contactIcon);
        button(DialogInterface.BUTTON_NEGATIVE);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(bob.getString("userID"));
        button(DialogInterface.BUTTON_POSITIVE);
        Wait.until("Bob in the list", () -> list.getCount() == 1);

        shadowOf(activity).clickMenuItem(R.id.chats_contactIcon);
        // The neutral button starts a scanner for a result; the test answers it with a SCAN_RESULT
        // of "ALLAFEN:" plus Cleo's qr.
        button(DialogInterface.BUTTON_NEUTRAL);
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "ALLAFEN:" + cleo.getString("qr")));
        Wait.until("Cleo in the list", () -> list.getCount() == 2);
        // Bob sits at row 0 with Cleo after him, so the later "cle" search must narrow the list
        // rather than just pick its first row.
        assertEquals("Bob", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.userName_contacts)).getText().toString());

        MenuItem search = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(R.id.chats_searchIcon);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        // "cle" matches only Cleo. "zed" matches no one, which shows the noMatch text with the
        // query quoted after it.
        searchView.setQuery("cle", false);
        idle();
        assertEquals(1, list.getCount());
        searchView.setQuery("zed", false);
        idle();
        assertEquals(0, list.getCount());
        TextView noMatch = (TextView) activity.findViewById(R.id.noMatch);
        assertEquals(View.VISIBLE, noMatch.getVisibility());
        assertEquals(activity.getString(R.string.noMatch) + " 'zed'", noMatch.getText().toString());

        searchView.setQuery("cle", false);
        idle();
        // Restoring "cle" puts Cleo at row 0, the row that assertChatOpens clicks.
        assertChatOpens(activity, list, me + "2", "Cleo");
    }

    @Test
    public void newChatListsSearchesAndOpensAChat() {
        // store writes the contacts locally, so SettingContact lists both without any server call.
        store(contact(me + "1", "Bob", "Hi"), contact(me + "2", "Cleo", "Busy"));
        SettingContact activity = Robolectric.setupActivity(SettingContact.class);
        ListView list = (ListView) activity.findViewById(R.id.listContacts);
        assertEquals(2, list.getCount());

        SearchView searchView = (SearchView) activity.findViewById(R.id.dv);
        searchView.setIconified(false);
        searchView.setQuery("bo", false);
        idle();
        assertEquals(1, list.getCount());
        // The empty query and the close button together must bring back the full list of two.
        searchView.setQuery("", false);
        searchView.findViewById(R.id.search_close_btn).performClick();
        idle();
        assertEquals(2, list.getCount());

        assertChatOpens(activity, list, me + "1", "Bob");
        // Opening a chat finishes the new-chat screen; the home button finishes a fresh one as
        // well.
        assertTrue(activity.isFinishing());
        SettingContact again = Robolectric.setupActivity(SettingContact.class);
        shadowOf(again).clickMenuItem(android.R.id.home);
        assertTrue(again.isFinishing());
    }

    @Test
    public void aContactWithoutANameIsSortedLastAndSearchesPassIt() {
        // Fixed numbers: the unsorted order (bob, no name, Cleo, Al) follows from them.
        Map<String, String> cleo = contact("+60112", "Cleo", "Busy"), nameless = contact("+60113", null, "Hi");
        cleo.put("isPrivate", "true");
        // contact stored a null name; removing the key makes the name absent instead.
        nameless.remove("contactName");
        store(contact("+60111", "bob", "Hi"), cleo, nameless, contact("+60114", "Al", "Hi"));
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new Contacts()).commitNow();
        idle();
        ListView list = (ListView) activity.findViewById(R.id.listContacts);
        assertEquals(Arrays.asList("Al", "bob", "Cleo", ""), names(list));

        MenuItem search = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(R.id.chats_searchIcon);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("cle", false);
        idle();
        // After "cle", row 0 is Cleo; her stored isPrivate string "true" must come through as a
        // boolean extra on the chat intent.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals("+60112", chat.getStringExtra("receiverUid"));
        assertTrue("opened as private", chat.getBooleanExtra("isPrivate", false));

        SettingContact newChat = Robolectric.setupActivity(SettingContact.class);
        SearchView newChatSearch = (SearchView) newChat.findViewById(R.id.dv);
        newChatSearch.setIconified(false);
        newChatSearch.setQuery("bo", false);
        idle();
        // The nameless contact must not break filtering in SettingContact either: "bo" leaves only
        // bob.
        assertEquals(Arrays.asList("bob"), names((ListView) newChat.findViewById(R.id.listContacts)));

        SelectMembersToAdd picker = Robolectric.buildActivity(SelectMembersToAdd.class, new Intent()
                .putExtra("adminList", new ArrayList<String>()).putExtra("memberList", new ArrayList<String>())).setup().get();
        ListView offered = (ListView) picker.findViewById(R.id.listContacts);
        ((EditText) picker.findViewById(R.id.searchContacts)).setText("bo");
        // The picker filters on each text change and its list may update later, so this waits
        // rather than asserting at once.
        Wait.until("only bob offered", () -> names(offered).equals(Arrays.asList("bob")));
    }

    @Test
    public void statusChangesReachTheContactsList() throws Exception {
        String bob = me + "1";
        register(bob, "Bob", "Busy");
        // The server holds Busy while the local store holds Hi, so the next wait shows the status
        // was fetched from the server.
        store(contact(bob, "Bob", "Hi"));
        AppCompatActivity host = Robolectric.setupActivity(AppCompatActivity.class);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new Contacts()).commitNow();
        ListView list = (ListView) host.findViewById(R.id.listContacts);

        AppController.connectSocket();
        Wait.until("Bob's status fetched on connect", () -> "Busy".equals(storedStatus()));
        // Changing Bob's status on the server must reach the tab that is already open, in row 0's
        // status text.
        Peer.post("9000/api/UpdateStatus", "msisdn=" + bob.replace("+", "%2B") + "&Status=At+the+gym");
        Wait.until("Bob's new status in the open tab", () -> "At the gym".equals(
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.status_contacts)).getText().toString()));

        Status status = Robolectric.setupActivity(Status.class);
        ((EditText) status.findViewById(R.id.status_text)).setText("Out for lunch");
        status.findViewById(R.id.status_save).performClick();
        // Saving closes the status screen, and the new text must then be in the session.
        Wait.until("my status saved", status::isFinishing);
        assertEquals("Out for lunch", user.session.getCurrentUserStatus());
    }

    /**
     * Clicks row 0, checks that the chat intent targets ChatMessagesScreen with the given
     * receiverUid, then builds that screen from the intent and checks its title is the name.
     */
    private void assertChatOpens(Activity activity, ListView list, String uid, String name) {
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatMessagesScreen.class.getName(), chat.getComponent().getClassName());
        assertEquals(uid, chat.getStringExtra("receiverUid"));
        assertEquals(name, Robolectric.buildActivity(ChatMessagesScreen.class, chat).setup().get().getTitle().toString());
    }

    /**
     * Builds each row's view with no recycled view and collects the name text, in adapter order.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.userName_contacts)).getText().toString());
        }
        return names;
    }

    private String storedStatus() {
        // Reads the first stored contact's status; the test that calls this stores exactly one
        // contact.
        return app.getDbController().getContactsInfo(app.getContactsDocId()).get(0).get("contactStatus");
    }

    private static Map<String, String> contact(String uid, String name, String status) {
        Map<String, String> c = new HashMap<>();
        c.put("contactUid", uid);
        c.put("contactName", name);
        c.put("contactStatus", status);
        c.put("contactPicUrl", "");
        return c;
    }

    @SafeVarargs
    private final void store(Map<String, String>... contacts) {
        // One call adds all the given contacts, in argument order, to the contacts document.
        app.getDbController().addNewFriend(app.getContactsDocId(), Arrays.asList(contacts));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the given button of the newest dialog, then idles so any dialog or change it posts
     * has appeared.
     */
    private static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /**
     * A depth-first search that returns the view itself if it has the type, otherwise the first
     * match among its descendants, or null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Login registers the number, and updateProfile then sets its nickname and status, with Mobile
     * sent without the "+". The updateProfile reply is returned, and the tests read userID and qr
     * from it.
     */
    private static JSONObject register(String msisdn, String name, String status) throws Exception {
        Peer.post("9000/api/Login", "msisdn=" + msisdn.replace("+", "%2B"));
        return Peer.post("9000/api/chat/updateProfile", "Nickname=" + name + "&Status=" + status + "&Mobile=" + msisdn.replace("+", ""));
    }
}
