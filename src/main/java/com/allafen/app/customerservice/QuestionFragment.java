/*
 * onAttach picks up the host as the source of the tag; onActivityCreated fixes the tag and
 * username, clears the stored items, binds the list to Realm results and wires the buttons;
 * onResume and onPause start and stop the polling loop. The poll and a sent question both go
 * through request, whose handler stores only items whose id is not yet kept, so the list grows by
 * the new ones. setNotifer must come before onActivityCreated for the back button to show.
 */
package com.allafen.app.customerservice;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.couchbase.lite.util.Log;
import com.allafen.app.R;
import com.allafen.app.SocketChat.AppController;
import com.allafen.app.Utilities.Common;
import com.allafen.app.memberlogin.MemberFragActivityInterface;
import com.allafen.app.memberlogin.MemberLoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import io.realm.Realm;

/**
 * The customer-service conversation for one "country/company/topic": the fragment's tag when the
 * discovery screens open it, or the host's IdeaFragmentInteractionListener (ChatMainActivity).
 * Sends the logged-in member's questions to the customer-service server, keeps the items it returns
 * in Realm (emptied when the fragment opens: one member's conversation on one tag), and asks again
 * every few seconds while shown, so the admin's answers come in.
 */
public class QuestionFragment extends Fragment {
    /**
     * Base of every request; request appends the path ("conversation" or "question") and the query
     * to it.
     */
    private static final String CS_URL = "http://203.0.113.10:8080/pgchat/services/rest/";
    /**
     * Delay after each poll is queued before the next; responses are not awaited, so a reply
     * slower than this can overlap the next poll.
     */
    private static final int REFRESH_MILLIS = 5000;

    /**
     * Set only through setNotifer; if still null in onActivityCreated, the back button is hidden.
     */
    MemberFragActivityInterface memberFragActivityInterface;
    /**
     * Filled in onAttach only when the host implements the interface; otherwise the tag falls back
     * to the fragment's own tag.
     */
    IdeaFragmentInteractionListener ideaFragmentInteractionListener;

    private View rootView;
    private RecyclerView answers;
    private Realm realm;
    private String csTag;
    private String username;
    /**
     * Created with the fragment, so it posts to the looper of the thread that constructed it;
     * refresh runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Each run queues one GET and then reposts itself, giving one poll per REFRESH_MILLIS until
     * onPause removes the pending post.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            loadConversation();
            handler.postDelayed(this, REFRESH_MILLIS);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IdeaFragmentInteractionListener) {
            ideaFragmentInteractionListener = (IdeaFragmentInteractionListener) context;
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_question, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Used by the adapter, the delete below and every response handler.
        realm = Realm.getDefaultInstance();
        // Empty when no member name is saved; it is still sent as userId and used to select the
        // stored items.
        username = Common.getPreferences(getContext()).getString(MemberLoginActivity.PREF_KEY_USERNAME, "");
        if (ideaFragmentInteractionListener != null) {
            // Example: country "kr", company "shop" and topic "refund" give the tag
            // "kr/shop/refund".
            csTag = ideaFragmentInteractionListener.getCountry() + "/" + ideaFragmentInteractionListener.getCompany()
                    + "/" + ideaFragmentInteractionListener.getTopic();
        } else {
            csTag = getTag();
        }

        // Every QuestionItem row is removed, not only this tag's, so the list starts empty and the
        // first poll refills it with this conversation.
        realm.beginTransaction();
        realm.delete(QuestionItem.class);
        realm.commitTransaction();
        answers = (RecyclerView) rootView.findViewById(R.id.answer_list);
        answers.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter reads Realm results for the username, so items that request stores later
        // appear without handing the adapter anything new.
        answers.setAdapter(new AnswerRecyclerViewAdapter(getContext(),
                QuestionItem.getQuestionItemResults(username, realm), true, false));
        answers.scrollToPosition(answers.getAdapter().getItemCount() - 1);

        rootView.findViewById(R.id.send_question).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendQuestion();
                    }
                });

        View back = rootView.findViewById(R.id.button_back);
        if (memberFragActivityInterface == null) {
            back.setVisibility(View.GONE);
        }
        back.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        memberFragActivityInterface.navigateTo(QuestionFragment.this, MemberFragActivityInterface.Navigation.PREV, null);
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted rather than run directly, so the first poll starts on the looper's next pass and
        // then repeats from refresh itself.
        handler.post(refresh);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops the pending repost and ends the loop; a request already queued still delivers its
        // response afterwards.
        handler.removeCallbacks(refresh);
    }

    public void setNotifer(MemberFragActivityInterface memberFragActivityInterface) {
        this.memberFragActivityInterface = memberFragActivityInterface;
    }

    private void loadConversation() {
        request(Request.Method.GET, "conversation", null, false);
    }

    private void sendQuestion() {
        EditText questionText = (EditText) rootView.findViewById(R.id.question_text);
        String text = questionText.getText().toString();
        // Only an empty field is skipped; text of spaces alone is sent as typed.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        QuestionItem question = new QuestionItem();
        question.setUserId(username);
        question.setUserType("USER");
        question.setContent(text);
        // reportError is true here, so a failed send shows a toast, unlike the polls, which only
        // log.
        request(Request.Method.POST, "question", QuestionItem.toJSON(question, realm), true);
        // Cleared as soon as the request is queued, before the server answers.
        questionText.setText("");
    }

    /**
     * The server answers each request with the member's whole conversation on the tag, {"items":
     * [QuestionItem JSON]}; the items not yet kept are stored, the adapter redraws on each commit,
     * and the list shows the newest.
     */
    private void request(int method, String path, JSONObject body, final boolean reportError) {
        // Tag and username each go through Uri.encode, so the tag's slashes are sent as %2F:
        // "kr/shop/refund" becomes tag=kr%2Fshop%2Frefund.
        JsonObjectRequest request = new JsonObjectRequest(method,
                CS_URL + path + "?tag=" + Uri.encode(csTag) + "&userId=" + Uri.encode(username), body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONArray items = response.optJSONArray("items");
                        // A response without an items array adds nothing.
                        for (int i = 0; items != null && i < items.length(); i++) {
                            JSONObject item = items.optJSONObject(i);
                            if (QuestionItem.getInstanceFor(item.optString("id"), realm) == null) {
                                QuestionItem.createNewInstance(item, realm);
                                // Runs after each stored item, leaving the list at its newest row.
                                answers.scrollToPosition(answers.getAdapter().getItemCount() - 1);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("QuestionFragment", "Customer service error: " + error);
                        // The activity check keeps a late answer from showing a toast after the
                        // fragment has left its activity.
                        if (reportError && getActivity() != null) {
                            Toast.makeText(getActivity(), getString(R.string.cs_error_server), Toast.LENGTH_LONG).show();
                        }
                    }
                });
        AppController.getInstance().addToRequestQueue(request);
    }
}
