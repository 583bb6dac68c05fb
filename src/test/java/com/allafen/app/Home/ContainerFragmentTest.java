/*
 * Walks the Discovery tab's help path end to end, against servers reached through Peer.post on
 * ports 9000 and 8080. Members are posted to the login endpoint and signed in through the help
 * screen's form. Customer-service questions and posted answers are then checked by searching the
 * view tree for exact text. ContainerFragment sits in a bare FragmentActivity and swaps each step
 * into its child container_frame, which current() reads. click idles the main looper after every
 * tap so each swap finishes before the next assertion. A second member must see only their own
 * conversation, and reopening ChatMainActivity with the matching tag must show it. The second test
 * checks how QuestionItem reads the server's time strings.
 */
package com.allafen.app.Home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.allafen.app.R;
import com.allafen.app.SocketChat.AppController;
import com.allafen.app.SocketChat.Peer;
import com.allafen.app.Utilities.Common;
import com.allafen.app.Wait;
import com.allafen.app.customerservice.ChatMainActivity;
import com.allafen.app.customerservice.QuestionFragment;
import com.allafen.app.customerservice.QuestionItem;
import com.allafen.app.memberlogin.FAQActivity;
import com.allafen.app.memberlogin.LobbyActivity;
import com.allafen.app.memberlogin.MemberLoginActivity;
import com.allafen.app.memberlogin.SelectCompanyActivity;
import com.allafen.app.memberlogin.SelectCountryActivity;
import com.allafen.app.memberlogin.SelectTopicActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * activity and container are set in the first test, and every helper reads them, so the helpers
 * only work after that setup.
 */
@RunWith(RobolectricTestRunner.class)
public class ContainerFragmentTest {

    /**
     * Both members are posted with this password, and the refused cases vary from it.
     */
    private static final String PASSWORD = "member-pass";

    private FragmentActivity activity;
    private ContainerFragment container;

    @Test
    public void helpLeadsThroughLoginToCustomerServiceAndBack() throws Exception {
        // The current time's last seven digits make a fresh number on each run; millis ending in
        // 1234567 give 60121234567.
        String msisdn = "6012" + (System.currentTimeMillis() % 10000000);
        Peer.post("9000/api/Login", "msisdn=" + msisdn + "&CountryCode=60&PhNumber=" + msisdn + "&password=" + PASSWORD);

        activity = Robolectric.setupActivity(FragmentActivity.class);
        container = new ContainerFragment();
        // commitNow attaches the fragment at once, and the idle runs work it posted, so the
        // Discovery views exist before the first click.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, container).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        click(R.id.ll_discovery_globean);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // Help opens the login screen with a dialog on top, which is dismissed before typing.
        click(R.id.ll_discovery_help);
        assertTrue(current() instanceof MemberLoginActivity);
        ShadowDialog.getLatestDialog().dismiss();
        click(R.id.login);
        // An empty username gives a toast and no server dialog.
        assertEquals(activity.getString(R.string.mmc_login_error_username), ShadowToast.getTextOfLatestToast());

        // Back before the server's answer: the answer finds the login screen gone.
        AtomicBoolean answered = new AtomicBoolean();
        // The flag is set when any queued request finishes, so the wait below holds until the
        // server has answered the login sent just before Back.
        AppController.getInstance().getRequestQueue().addRequestFinishedListener(request -> answered.set(true));
        ((EditText) activity.findViewById(R.id.username)).setText("no-such-member");
        activity.findViewById(R.id.login).performClick();
        click(R.id.button_back);
        Wait.until("the late answer", answered::get);
        // Reopening help after that late answer shows the container still navigates.
        click(R.id.ll_discovery_help);
        ShadowDialog.getLatestDialog().dismiss();

        // An unknown user, an empty password and a wrong password must each bring up the info
        // dialog.
        refused("no-such-member", PASSWORD);
        refused(msisdn, "");
        refused(msisdn, "not-" + PASSWORD);
        login(msisdn, PASSWORD);
        Wait.until("the lobby", () -> current() instanceof LobbyActivity);

        click(R.id.lobby_cs);
        click(R.id.country_international);
        click(R.id.comp_mm11);
        // Company mm11 hides topic_2 and shows topic_6.
        assertEquals(View.GONE, activity.findViewById(R.id.topic_2).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.topic_6).getVisibility());
        click(R.id.topic_1);
        // The chosen path is saved under cs_tag as country, company and topic text joined by
        // slashes.
        assertEquals("International/MM11/" + activity.getString(R.string.select_topic_other_1),
                Common.getPreferences(activity).getString("cs_tag", ""));
        click(R.id.button_back);
        click(R.id.button_back);
        click(R.id.comp_mmh);
        click(R.id.topic_1);
        assertTrue(current() instanceof QuestionFragment);
        // Embedding the number keeps these texts unique to this run, so exact matches cannot hit
        // older messages.
        String question = "Where is my order " + msisdn + "?";
        ask(question);

        String answer = "It ships today " + msisdn;
        postAnswer(msisdn, answer);
        // Five seconds of main-looper time let delayed work run so the posted answer can appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Wait.until("the admin's answer", () -> shows(activity, answer));
        click(R.id.button_back);
        click(R.id.topic_2);
        ask("Can I return it " + msisdn + "?");
        // Topic 2 opens its own conversation, without topic 1's question.
        assertFalse(shows(activity, question));

        // Back retraces the path one screen at a time, in this order.
        Class<?>[] backSteps = {SelectTopicActivity.class, SelectCompanyActivity.class, SelectCountryActivity.class, LobbyActivity.class};
        for (Class<?> step : backSteps) {
            click(R.id.button_back);
            assertTrue(step.isInstance(current()));
        }
        click(R.id.lobby_faq);
        click(R.id.comp_mmh);
        assertTrue(current() instanceof FAQActivity);
        click(R.id.button_back);
        click(R.id.button_back);
        click(R.id.button_back);
        click(R.id.button_back);
        // Four presses of Back from the FAQ return to the container's first screen.
        assertTrue(activity.findViewById(R.id.ll_discovery_help) != null);

        String other = "6013" + (System.currentTimeMillis() % 10000000);
        Peer.post("9000/api/Login", "msisdn=" + other + "&CountryCode=60&PhNumber=" + other + "&password=" + PASSWORD);
        click(R.id.ll_discovery_help);
        ShadowDialog.getLatestDialog().dismiss();
        login(other, PASSWORD);
        Wait.until("the lobby", () -> current() instanceof LobbyActivity);
        click(R.id.lobby_cs);
        click(R.id.country_international);
        click(R.id.comp_mmh);
        click(R.id.topic_1);
        ask("Has mine shipped " + other + "?");
        // The second member's topic 1 chat shows neither of the first member's texts.
        assertFalse(shows(activity, question) || shows(activity, answer));

        postAnswer(other, "And arrives tomorrow " + other);
        // The extras match the tag postAnswer uses, so this screen opens the conversation that
        // just received the answer.
        Intent intent = new Intent(AppController.mContext, ChatMainActivity.class)
                .putExtra("country", "International").putExtra("company", "MMH")
                .putExtra("topic", activity.getString(R.string.select_topic_buyer_1));
        ChatMainActivity chat = Robolectric.buildActivity(ChatMainActivity.class, intent).setup().get();
        Wait.until("the same conversation", () -> shows(chat, "And arrives tomorrow " + other));
    }

    @Test
    public void questionTimesReadAsTheServerWritesThem() throws Exception {
        // The 12 o'clock hour in 24-hour form, with and without a fraction of a second.
        for (String dateCreated : new String[]{"2026-12-17 12:30:05.0", "2026-12-17 12:30:05", "2026-12-17 12:30:05.25"}) {
            QuestionItem item = new QuestionItem();
            item.update(new JSONObject().put("dateCreated", dateCreated));
            // The input string is the failure message. Each form must print back as the same
            // second.
            assertEquals(dateCreated, "2026-12-17 12:30:05", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(item.getTimestamp()));
        }
    }

    private Fragment current() {
        return container.getChildFragmentManager().findFragmentById(R.id.container_frame);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void login(String username, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        click(R.id.login);
    }

    /**
     * Dismissing the dialog matters: the next refusal's wait checks the latest dialog is showing,
     * and this one must not satisfy it.
     */
    private void refused(String username, String password) {
        login(username, password);
        Wait.until("the server's error", () -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.mmc_login_info_title),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
    }

    private void ask(String question) {
        ((EditText) activity.findViewById(R.id.question_text)).setText(question);
        click(R.id.send_question);
        Wait.until("the question shown", () -> shows(activity, question));
    }

    private static boolean shows(Activity activity, String text) {
        return contains(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search for a TextView whose whole text equals the target. Partial matches do not
     * count, and the search stops at the first hit.
     */
    private static boolean contains(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (contains(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private void postAnswer(String member, String answer) throws Exception {
        // This must equal the tag the app builds for International, MMH and buyer topic 1. It is
        // URL-encoded because it contains slashes.
        String tag = "International/MMH/" + activity.getString(R.string.select_topic_buyer_1);
        Peer.post("8080/pgchat/services/rest/answer?tag=" + URLEncoder.encode(tag, "UTF-8") + "&userId=" + member,
                "{\"message\":\"" + answer + "\"}");
    }
}
