/*
 * Shows the user's contacts in a list fragment, where tapping a row opens a chat or forwards a
 * message, and lets the user add contacts by typing a user id or scanning a QR code. Rows come
 * from the local contacts document through AppController's database controller. loadContacts and
 * contactsSearch both clear and refill the shared contactEntries list that backs the adapter, then
 * call notifyDataSetChanged. loadContacts runs on resume, when the fragment becomes visible, when
 * a "CONTACT_STATUS_UPDATED" local broadcast arrives, and when search closes. Both ways of adding
 * a contact end in addContact, which posts to a server and, on success, reloads private contacts
 * through ContactSyncHelper.
 */
package com.allafen.app.ContactSync;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.couchbase.lite.util.Log;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.allafen.app.Database.CouchDbController;
import com.allafen.app.Profile.Settings;
import com.allafen.app.Profile.Status;
import com.allafen.app.R;
import com.allafen.app.SocketChat.AppController;
import com.allafen.app.SocketChat.ChatMessagesScreen;
import com.allafen.app.SocketChat.Utilities;
import com.allafen.app.SocketChat.messageforward.ForwardContactSorter;
import com.allafen.app.SocketChat.messageforward.ForwardMessageBO;
import com.allafen.app.SocketChat.messageforward.MessageForwardActivity;
import com.allafen.app.Utilities.Logger;
import com.allafen.app.Utilities.SessionManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Behaves in two modes. Inside MessageForwardActivity a tap only offers a Send action that
 * forwards the message carried by the host intent. In any other activity a tap opens
 * ChatMessagesScreen straight away.
 */
public class Contacts extends Fragment implements AdapterView.OnItemClickListener {

    private static final Logger LOGGER = Logger.getLogger(Contacts.class);

    private ListView lvContacts;
    /**
     * Backs the adapter. It is never replaced after onCreateView, only cleared and refilled in
     * place, so the adapter sees new contents once notifyDataSetChanged runs.
     */
    private List<ContactsSocketPojo> contactEntries;
    private ContactsAdapterSocket adapter;
    private BroadcastReceiver contactStatusReceiver;
    private SessionManager sessionManager;
    private SearchView searchView;
    private TextView noMatch;
    private Menu menu;
    /**
     * Maps a receiver uid to the "newMessageTime" of its chat. It is built only when the tag is
     * "forward_contacts" and read only under the same check in loadContacts, so it stays null in
     * every other case.
     */
    private HashMap<String, String> phoneTimeHash;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.contacts, container, false);
        // Without this flag the host never calls onCreateOptionsMenu, so the search box and menu
        // items would not appear.
        setHasOptionsMenu(true);

        // The fragment tag selects forward mode. The time map must exist before the first
        // loadContacts, which reads it for each contact.
        if (getTag() != null && getTag().equalsIgnoreCase("forward_contacts")) {
            prepareLastMessageTimeHash();
        }

        // Created here but registered only in onResume and unregistered in onPause, so broadcasts
        // reload the list only while the fragment is resumed.
        contactStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadContacts();
            }
        };

        contactEntries = new ArrayList<>();
        lvContacts = (ListView) rootView.findViewById(R.id.listContacts);
        noMatch = (TextView) rootView.findViewById(R.id.noMatch);

        // The adapter keeps a reference to contactEntries itself, which is why the list object
        // must not be swapped for a new one.
        adapter = new ContactsAdapterSocket(getActivity(), contactEntries);
        lvContacts.setAdapter(adapter);
        lvContacts.setOnItemClickListener(this);

        // Assigned last. onResume loads contacts only when this is non-null, meaning the view has
        // been created.
        sessionManager = SessionManager.getInstance(getActivity());
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(contactStatusReceiver,
                new IntentFilter("CONTACT_STATUS_UPDATED"));
        if (sessionManager != null)
            loadContacts();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the MIME type on the host activity's intent when pausing, so a shared type is
        // passed to at most the taps made before the first pause.
        getActivity().getIntent().setType(null);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(contactStatusReceiver);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, final View view, final int position, long l) {
        // The parent intent's action, type and "imageUri" extra are copied onto the chat intent,
        // so content shared into the app travels to the chosen chat.
        final Intent intentParent = getActivity().getIntent();
        String action = intentParent.getAction();
        String type = intentParent.getType();

        final Intent intent = new Intent(getActivity(), ChatMessagesScreen.class);
        intent.putExtra("receiverUid", contactEntries.get(position).getUid());
        intent.putExtra("receiverName", contactEntries.get(position).getFirstName());
        // Passes the contact's uid, the current GMT timestamp, the name, the avatar URL and 0 to
        // AppController to get the chat document id for this receiver.
        intent.putExtra("documentId", AppController.findDocumentIdOfReceiver(contactEntries.get(position).getUid(),
                Utilities.tsInGmt(), contactEntries.get(position).getFirstName(), contactEntries.get(position).getAvatarImageUrl(), 0));
        intent.putExtra("Username", contactEntries.get(position).getFirstName());
        intent.putExtra("Image", contactEntries.get(position).getAvatarImageUrl());
        intent.putExtra("imageUri", (Parcelable) intentParent.getParcelableExtra("imageUri"));
        intent.putExtra("isPrivate", contactEntries.get(position).isPrivate());
        intent.setAction(action);
        // In forward mode nothing starts until Send is tapped on the indefinite snackbar. The
        // "message" parcel is read from the host intent only then, its content and type go onto
        // the chat intent, and the host finishes with RESULT_OK.
        if (getActivity() instanceof MessageForwardActivity) {
            Snackbar.make(view, "Forward to " + contactEntries.get(position).getFirstName(), Snackbar.LENGTH_INDEFINITE)
                    .setAction("Send", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ForwardMessageBO forwardMessageBO = getActivity().getIntent().getParcelableExtra("message");
                            Log.i("onItemClick", "onItemClick = " + forwardMessageBO.getContent());
                            intent.putExtra("message", forwardMessageBO.getContent());
                            intent.setType(forwardMessageBO.getType());
                            startActivity(intent);
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    }).show();
        } else {
            intent.setType(type);
            startActivity(intent);
        }
        // Runs in both branches, so in forward mode the transition is requested on the tap itself,
        // before Send is pressed.
        getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        // Hides the end_cs item if an earlier menu already added it, before this fragment's own
        // items are inflated.
        if (menu.findItem(R.id.end_cs) != null) {
            menu.findItem(R.id.end_cs).setVisible(false);
        }

        final Activity activity = getActivity();

        getActivity().getMenuInflater().inflate(R.menu.contact_screen, menu);
        this.menu = menu;
        // In forward mode the add-contact, status and settings items are hidden, leaving search as
        // the only action.
        if (activity instanceof MessageForwardActivity) {
            MenuItem addContact = menu.findItem(R.id.chats_contactIcon);
            addContact.setVisible(false);
            MenuItem status = menu.findItem(R.id.contact_status);
            status.setVisible(false);
            MenuItem settings = menu.findItem(R.id.contact_settings);
            settings.setVisible(false);
        }

        final MenuItem searchItem = menu.findItem(R.id.chats_searchIcon);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setIconifiedByDefault(true);
        searchView.setQuery("", false);
        searchView.setQueryHint(getString(R.string.search));
        searchView.clearFocus();
        searchView.setIconified(true);
        // Opening search hides the add-contact icon. onClose shows it again, except in forward
        // mode.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.findItem(R.id.chats_contactIcon).setVisible(false);
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.setQuery(query, false);
                contactsSearch(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // An empty query only drops focus. It still runs contactsSearch with "", which
                // every lowercased name contains, so all contacts with a uid are listed again.
                if (newText.isEmpty()) {
                    searchView.clearFocus();
                }

                contactsSearch(newText);
                return false;
            }
        });
        // Closing search hides the no-match text, resets the query and reloads the full sorted
        // list.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        noMatch.setVisibility(View.GONE);
                    }
                });
                menu.findItem(R.id.chats_contactIcon).setVisible(!(activity instanceof MessageForwardActivity));
                searchView.setQuery("", false);
                loadContacts();
                return false;
            }
        });



/////////////////Search Cursor changing color////////////////////////////////////////////////////////////////////////////////////////

        AutoCompleteTextView searchTextView = (AutoCompleteTextView)
                searchView.findViewById(R.id.search_src_text);
        // Uses reflection to set TextView's private cursor drawable resource to 0. Any exception
        // is swallowed, so if the field is missing the search box simply keeps its default cursor.
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchTextView, 0);
        } catch (Exception e) {
        }


    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reloads whenever the fragment becomes the visible page, in addition to the reloads in
        // onResume.
        if (isVisibleToUser) {
            loadContacts();
        }
    }

    /**
     * Rebuilds contactEntries with only the contacts whose lowercased name contains the lowercased
     * query. For example, the query "An" keeps "Joanna" and "anil" but not "Bob". Unlike
     * loadContacts, it leaves the result unsorted.
     */
    private void contactsSearch(final String query) {

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                contactEntries.clear();
                adapter.notifyDataSetChanged();
            }
        });

        String contactsDocId = AppController.getInstance().getContactsDocId();
        // Stores the contacts document id as the session's chat document before reading it.
        SessionManager.getInstance(getActivity()).setChatDoc(contactsDocId);

        // A null document id only shows a toast. The lookup below still runs with that null id.
        if (contactsDocId == null)
            Toast.makeText(getActivity(), getResources().getString(R.string.Nocontactstoshow) + "...", Toast.LENGTH_SHORT).show();

        List<Map<String, String>> contactsList = AppController.getInstance().getDbController().getContactsInfo(contactsDocId);

        if (contactsList != null) {

            // Removes duplicates by passing the rows through a HashSet. Map equality compares
            // entries, so rows with identical key/value pairs collapse into one, and the surviving
            // rows come back in set order rather than stored order.
            Set<Map<String, String>> hs = new HashSet<>();
            hs.addAll(contactsList);
            contactsList.clear();
            contactsList.addAll(hs);

            for (int i = 0; i < contactsList.size(); i++) {

                final ContactsSocketPojo contact = new ContactsSocketPojo();
                Map<String, String> contact_iThPosition = contactsList.get(i);

                contact.setUid(contact_iThPosition.get("contactUid"));
                contact.setFirstName(contact_iThPosition.get("contactName"));
                contact.setAvatarImageUrl(contact_iThPosition.get("contactPicUrl"));
                contact.setStatus(contact_iThPosition.get("contactStatus"));
                // Only the string "true", in any case, marks a contact private. A missing value
                // counts as false.
                contact.setPrivate("true".equalsIgnoreCase(contact_iThPosition.get("isPrivate")));

                // A null name becomes "", which contains only the empty query, so unnamed contacts
                // show up only when the query is empty.
                String lowerName = contact.getFirstName() != null ? contact.getFirstName().toLowerCase() : "";
                final String lowerQuery = query.toLowerCase();

                // Rows without a uid are skipped, because taps use the uid to find the receiver's
                // chat.
                if (contact.getUid() != null && lowerName.contains(lowerQuery))
                    contactEntries.add(contact);

                // Checked after every row, so the no-match text shown at the end reflects the list
                // as it stands after the last row. The message quotes the lowercased query.
                if (contactEntries.size() == 0)
                    getActivity().runOnUiThread(new Runnable() {

                        public void run() {
                            noMatch.setText(getResources().getString(R.string.noMatch) + " " + "'" + lowerQuery + "'");
                            noMatch.setVisibility(View.VISIBLE);
                        }
                    });

                if (contactEntries.size() > 0)
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            noMatch.setVisibility(View.GONE);
                        }
                    });


                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }


        }
    }

    /**
     * Returns true for the three items handled here and defers any other item to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        boolean result = true;

        switch (id) {
            case R.id.chats_contactIcon:
                addContactClicked();
                break;
            case R.id.contact_status:

                Intent i = new Intent(getActivity(), Status.class);
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;
            case R.id.contact_settings:
                Intent settingsIntent = new Intent(getActivity(), Settings.class);
                startActivity(settingsIntent);
                getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Offers two routes. The neutral button starts a QR scan. The negative button opens a second
     * dialog with a text field whose "Add" button passes the typed text to addContact as a user
     * id.
     */
    void addContactClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.contact_add));
        builder.setMessage(getResources().getString(R.string.contact_add_desc));
        builder.setNeutralButton(getResources().getString(R.string.contact_scan), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                scanQR();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.contact_string), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                final EditText edit = new EditText(getActivity());
                edit.setHint("Paste/Key in user id here");
                LinearLayout layout = new LinearLayout(getActivity());
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                p.setMargins(20, 20, 20, 20);
                layout.addView(edit, p);

                alertDialogBuilder.setView(layout);
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String code = edit.getText().toString();
                        addContact(code, false);
                    }
                });
                alertDialogBuilder.setTitle(getString(R.string.contact_string_title));
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.appthemecolour));
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.appthemecolour));
                alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(getResources().getColor(R.color.appthemecolour));
            }
        });
        AlertDialog dialog = builder.show();

        // The buttons exist only after show(), so their colours are set after the dialog is
        // displayed.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.appthemecolour));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.appthemecolour));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(getResources().getColor(R.color.appthemecolour));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A non-null result means the scan started by scanQR has returned. Null contents means the
        // scan was cancelled. Any other result goes to the superclass.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() == null) {
                Toast.makeText(getActivity(), "Cancelled", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), "Scanned: " + result.getContents(), Toast.LENGTH_LONG).show();
                addContact(result.getContents(), true);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    void scanQR() {

        // Binding the scanner to this support fragment makes the scan result come back to this
        // fragment's onActivityResult and not only to the activity's.
        IntentIntegrator integrator = IntentIntegrator.forSupportFragment(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        integrator.setPrompt("Scan to Add a contact");
        integrator.setOrientationLocked(false);
        integrator.initiateScan();
    }

    /**
     * Rejects an empty code with a toast. Otherwise it posts the request to one of two endpoints,
     * chosen by isQR. A response counts as success only when its "_myFriends" array is non-empty.
     * JSON parse errors and network errors show the same retry message.
     */
    void addContact(final String code, final boolean isQR) {
        String mobNumber;
        if (code.isEmpty()) {
            Toast.makeText(getActivity(), "Invalid code", Toast.LENGTH_LONG).show();
        } else {
            mobNumber = SessionManager.getInstance(getActivity()).getPhoneNumberOfCurrentUser();
            mobNumber = mobNumber.replace("+", "");
            JSONObject body = new JSONObject();
            String url;
            if (isQR) {
                url = "http://203.0.113.10:9000/api/allafen/updateFriendsWithQR";
            } else {
                url = "http://203.0.113.10:9000/api/allafen/updateFriendsWithID";
            }
            StringRequest strRequest = new StringRequest(Request.Method.POST,
                    url, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        JSONObject response = new JSONObject(s);
                        JSONArray array = response.getJSONArray("_myFriends");
                        if (array.length() > 0) {
                            Toast.makeText(getActivity(), "Added", Toast.LENGTH_LONG).show();
                            // A successful add triggers a reload of private contacts, which can
                            // lead to a status broadcast and a list refresh.
                            ContactSyncHelper.loadPrivateContact(getActivity());
                        } else {
                            Toast.makeText(getActivity(), "Invalid code...", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Could not add the contact, please try again", Toast.LENGTH_LONG).show();
                    }
                }
            },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            Toast.makeText(getActivity(), "Could not add the contact, please try again", Toast.LENGTH_LONG).show();
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    // Sends the user's own QR value and "isDeleted" = "false", together with one
                    // friend key. For a scan that key is friendqr, with the fixed prefix and every
                    // dash removed, so a value with the prefix and "ab-cd" sends "abcd". For typed
                    // input it is userID, holding the code unchanged.
                    params.put("qr", SessionManager.getInstance(getActivity()).getCurrentUserQr());
                    if (isQR)
                        params.put("friendqr", code.replace("ALLAFEN:", "").replace("-", ""));
                    else
                        params.put("userID", code);
                    params.put("isDeleted", "false");
                    return params;
                }
            };
            // Allows 60 seconds per attempt, with Volley's default retry count and backoff. The
            // "QR" tag groups the request in AppController's queue.
            strRequest.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            AppController.getInstance().addToRequestQueue(strRequest, "QR");
        }
    }

    /**
     * Left empty and without calling super, so the menu is not changed again before each display.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    /**
     * Rebuilds the full list from the contacts document. It removes duplicate rows, skips rows
     * without a uid, attaches last-message times in forward mode, and then sorts. Forward mode
     * uses ForwardContactSorter and every other mode uses SortContacts.
     */
    public void loadContacts() {
        contactEntries.clear();

        String contactsDocId = AppController.getInstance().getContactsDocId();

        if (contactsDocId == null)
            Toast.makeText(getActivity(), getResources().getString(R.string.Nocontactstoshow) + "...", Toast.LENGTH_SHORT).show();

        List<Map<String, String>> contactsList = AppController.getInstance().getDbController().getContactsInfo(contactsDocId);
        LOGGER.debug("contactList :: " + (contactsList != null ? contactsList.size() : 0));
        if (contactsList != null) {

            Set<Map<String, String>> hs = new HashSet<>();
            hs.addAll(contactsList);
            contactsList.clear();
            contactsList.addAll(hs);

            for (int i = 0; i < contactsList.size(); i++) {

                final ContactsSocketPojo contact = new ContactsSocketPojo();
                Map<String, String> contact_iThPosition = contactsList.get(i);

                contact.setUid(contact_iThPosition.get("contactUid"));
                if (contact.getUid() != null) {
                    contact.setFirstName(contact_iThPosition.get("contactName"));
                    contact.setAvatarImageUrl(contact_iThPosition.get("contactPicUrl"));
                    contact.setStatus(contact_iThPosition.get("contactStatus"));
                    // Treats a missing isPrivate value as not private. Any case of "true" counts
                    // as private.
                    contact.setPrivate(
                            (contact_iThPosition.get("isPrivate") != null)
                                    && (contact_iThPosition.get("isPrivate")
                                    .equalsIgnoreCase("true")));
                    if (getTag() != null && getTag().equalsIgnoreCase("forward_contacts")) {
                        // A uid with no chat gets null from the map here.
                        contact.setLastMessageTime(phoneTimeHash.get(contact.getUid()));
                    }
                    contactEntries.add(contact);

                    // Notifies after every added contact. The final notify below is still needed
                    // because sorting reorders the list after these notifications.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }

            if (getTag() != null && getTag().equalsIgnoreCase("forward_contacts")) {
                Collections.sort(contactEntries, new ForwardContactSorter());
            } else {
                Collections.sort(contactEntries, new SortContacts());
            }

        }

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The context must be an Activity, because it is cast to one to find the focused view. With
     * nothing focused there is no window token, so the method returns without action.
     */
    public static void hideKeyboard(Context ctx) {
        InputMethodManager inputManager = (InputMethodManager) ctx
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // check if no view has focus:
        View v = ((Activity) ctx).getCurrentFocus();
        if (v == null)
            return;

        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Fills phoneTimeHash from the chat details document. "receiverUidArray" and
     * "receiverDocIdArray" are read as parallel lists, so the doc id at index i belongs to the uid
     * at index i. The loop runs over the uid list's length. If the chat details map is null, the
     * hash stays empty.
     */
    private void prepareLastMessageTimeHash() {
        phoneTimeHash = new HashMap<>();
        CouchDbController db = AppController.getInstance().getDbController();
        Map<String, Object> map = db.getAllChatDetails(AppController.getInstance().getChatDocId());
        if (map != null) {
            ArrayList<String> receiverUidArray = (ArrayList<String>) map.get("receiverUidArray");
            ArrayList<String> receiverDocIdArray = (ArrayList<String>) map.get("receiverDocIdArray");

            String chatDocId = "";

            for (int i = 0; i < receiverUidArray.size(); i++) {

                android.util.Log.i("ChatDocID", receiverUidArray.get(i));

                chatDocId = receiverDocIdArray.get(i);

                Map<String, Object> chat_item = db.getParticularChatInfo(chatDocId);
                // A chat document that cannot be found records "" as the time for that uid, so
                // every listed uid still gets an entry.
                String tsReply = "";

                if (chat_item != null) {
                    tsReply = (String) chat_item.get("newMessageTime");

                }

                android.util.Log.i("ChatDocID", tsReply);

                phoneTimeHash.put(receiverUidArray.get(i),
                        tsReply);
            }
        }
    }
}
