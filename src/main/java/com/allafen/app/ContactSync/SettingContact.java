/*
 * Lists the current user's contacts from the local database, narrows them by a search query and
 * opens a chat screen for the tapped contact. onCreate builds the adapter over contactEntries,
 * then loadContacts fills that same list, so the adapter shows the entries after
 * notifyDataSetChanged. loadContacts and contactsSearch both read contact maps for the contacts
 * document id held by AppController. They drop duplicate maps and turn each map into a
 * ContactsSocketPojo, and the search keeps only names that contain the query. Text changes,
 * submits and closing the search view call these methods. A row tap reads the entry at the same
 * index in contactEntries.
 */
package com.allafen.app.ContactSync;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.allafen.app.R;
import com.allafen.app.SocketChat.AppController;
import com.allafen.app.SocketChat.ChatMessagesScreen;
import com.allafen.app.SocketChat.Utilities;
import com.allafen.app.Utilities.SessionManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SettingContact extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Shared with the adapter by reference. The loading methods clear and refill it in place and
     * never replace it, so the adapter keeps seeing the current entries.
     */
    private List<ContactsSocketPojo> contactEntries;
    private ContactsAdapterSocket adapter;
    private ListView lvContacts;
    private SearchView searchView;
    private RelativeLayout back;
    /**
     * Shows the "no match" message, with the query appended, during a search.
     */
    private TextView noMatch;
    /**
     * Shows how many contacts the last loadContacts call produced.
     */
    private TextView tv;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_contact);
        noMatch = (TextView) findViewById(R.id.noMatch);
         back = (RelativeLayout) findViewById(R.id.backButton);

         tv = (TextView) findViewById(R.id.count);
         contactEntries = new ArrayList<ContactsSocketPojo>();
         // The adapter receives this exact list instance, which is what lets later clear/add calls
         // reach the ListView.
         adapter = new ContactsAdapterSocket(SettingContact.this,
                contactEntries);

        lvContacts = (ListView) findViewById(R.id.listContacts);
        lvContacts.setAdapter(adapter);
        lvContacts.setOnItemClickListener(this);
        // Fills the list once before the search view is set up.
        loadContacts();
        searchView = (SearchView) findViewById(R.id.dv);
        searchView.setBackgroundColor(Color.parseColor("#30c9e8"));

        // The search view starts iconified, with an empty query and focus cleared.
        searchView.setIconifiedByDefault(true);
        searchView.setQuery("", false);
        searchView.clearFocus();
        searchView.setIconified(true);

        // Submitting and every text change both rerun the search. Returning false leaves the
        // default handling of each event to the SearchView.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.setQuery(query, false);
                contactsSearch(query);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Empty text only drops focus, and the search still runs. Every name contains ""
                // and a null name is treated as "", so all contacts come back.
                if (newText.isEmpty()) {
                    searchView.clearFocus();
                }
                contactsSearch(newText);

                return false;
            }

        });

        // Closing the search hides the no-match text, empties the query and reloads the full
        // sorted list through loadContacts.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        noMatch.setVisibility(View.GONE);

                    }
                });
                searchView.setQuery("", false);

                loadContacts();
                return false;
            }
        });
        {
            // hide the search field's custom cursor drawable
            AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchView
                    .findViewById(R.id.search_src_text);
            try {
                // The private TextView field is reached by reflection. If the field is missing or
                // access is refused, the exception is swallowed and the default cursor stays.
                Field mCursorDrawableRes = TextView.class
                        .getDeclaredField("mCursorDrawableRes");
                mCursorDrawableRes.setAccessible(true);
                mCursorDrawableRes.set(searchTextView, 0);
            } catch (Exception e) {
            }
        }
        // The custom back control follows the same path as the system back key.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }



    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i,
                            long l) {
        // Index i is looked up directly in contactEntries, which lines up with the rows because
        // the adapter displays that same list.
        Intent i1 = new Intent(SettingContact.this, ChatMessagesScreen.class);
        i1.putExtra("receiverUid", contactEntries.get(i).getUid());
        String receiver_Uid = contactEntries.get(i).getUid();
        String timestamp = Utilities.tsInGmt();

        String receiver_name = contactEntries.get(i).getFirstName();
        String receiver_image = contactEntries.get(i).getAvatarImageUrl();


        i1.putExtra("receiverName", contactEntries.get(i).getFirstName());
        // Looks up the chat document for this receiver from the uid, the current GMT timestamp,
        // the name and the image, then passes it to the chat screen.
        String documentid = AppController
                .findDocumentIdOfReceiver(receiver_Uid, timestamp,
                        receiver_name, receiver_image, 0);

        i1.putExtra("documentId", documentid);

        i1.putExtra("Username", contactEntries.get(i).getFirstName());
        i1.putExtra("Image", contactEntries.get(i).getAvatarImageUrl());
        startActivity(i1);
        // Finishing right after the start removes this screen from the back stack, so going back
        // from the chat does not return here.
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.left_out);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up navigation finishes with the right_in/left_out pair, the same one used when opening a
        // chat. The back key uses the reverse pair.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed(){

        // The superclass is not called; the activity finishes directly and applies the
        // left_in/right_out animation.
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }


    public void loadContacts() {
        // Clearing first keeps repeated calls, such as after the search closes, from appending
        // duplicates.
        contactEntries.clear();
        String contactsDocId = AppController.getInstance().getContactsDocId();
        // The toast does not stop the method, and getContactsInfo is still called with the null
        // id.
        if (contactsDocId==null)
            Toast.makeText(SettingContact.this, getResources().getString(R.string.Nocontactstoshow) + "...",Toast.LENGTH_SHORT).show();

        List<Map<String, String>> contacts_list = AppController
                .getInstance().getDbController()
                .getContactsInfo(contactsDocId);
        // null when this user has no contacts saved

        if (contacts_list != null) {

            // drop duplicate entries
            Set<Map<String, String>> hs = new HashSet<Map<String, String>>();
            // Map equality compares key/value pairs, so only maps with identical contents
            // collapse. The set loses the database order, and the sort below gives a name order.
            hs.addAll(contacts_list);
            contacts_list.clear();
            contacts_list.addAll(hs);

            for (int i = 0; i < contacts_list.size(); i++) {

                ContactsSocketPojo contact = new ContactsSocketPojo();
                Map<String, String> contact_iThPosition = contacts_list
                        .get(i);
                contact.setUid(contact_iThPosition.get("contactUid"));
                contact.setFirstName(contact_iThPosition.get("contactName"));
                contact.setAvatarImageUrl(contact_iThPosition
                        .get("contactPicUrl"));
                contact.setStatus(contact_iThPosition.get("contactStatus"));
                contactEntries.add(contact);
                // A refresh is posted to the UI thread after each added entry.
                runOnUiThread(new Runnable() {
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });

            }
            // sort the contacts now...
            Collections.sort(contactEntries, new SortContacts());
        }
        // The count reflects the list after duplicates are removed.
        tv.setText(""+contactEntries.size());
    }

    /**
     * Repeats loadContacts' read and duplicate removal, but keeps only names containing the query.
     * Unlike loadContacts, the result is not sorted.
     */
    private void contactsSearch(final String query) {

        // The query listeners call this on the UI thread, and there runOnUiThread runs the
        // clearing at once, before the reload below.
        runOnUiThread(new Runnable() {
            public void run() {
                contactEntries.clear();
                adapter.notifyDataSetChanged();
            }
        });
        String contactsDocId = AppController.getInstance().getContactsDocId();
        // Records the contacts document id in SessionManager as the chat document.
        SessionManager.getInstance(this).setChatDoc(contactsDocId);

        if (contactsDocId==null)
            Toast.makeText(SettingContact.this, getResources().getString(R.string.Nocontactstoshow) + "...",Toast.LENGTH_SHORT).show();

        List<Map<String, String>> contactsList = AppController
                .getInstance().getDbController()
                .getContactsInfo(contactsDocId);
        // null when this user has no contacts saved

        if (contactsList != null) {
            // drop duplicate entries
            Set<Map<String, String>> hs = new HashSet<Map<String, String>>();
            hs.addAll(contactsList);
            contactsList.clear();
            contactsList.addAll(hs);

            for (int i = 0; i < contactsList.size(); i++) {

                ContactsSocketPojo contact = new ContactsSocketPojo();
                Map<String, String> contact_iThPosition = contactsList
                        .get(i);
                contact.setUid(contact_iThPosition.get("contactUid"));
                contact.setFirstName(contact_iThPosition.get("contactName"));
                contact.setAvatarImageUrl(contact_iThPosition
                        .get("contactPicUrl"));
                contact.setStatus(contact_iThPosition.get("contactStatus"));
                // A null name becomes "", so it matches only an empty query.
                String lowerName = contact.getFirstName() != null ? contact.getFirstName()
                        .toLowerCase() : "";
                // For example, the query "Jo" becomes "jo" and matches "John" and "Marjorie".
                final String lowerQuery = query.toLowerCase();
                if (lowerName.contains(lowerQuery)) {
                    contactEntries.add(contact);
                }
                // The message visibility is recomputed after every processed entry, so the check
                // after the last entry decides what stays shown. With no stored contacts, neither
                // check runs.
                if (contactEntries.size() == 0) {

                    runOnUiThread(new Runnable() {
                        public void run() {

                            noMatch.setText(getResources().getString(
                                    R.string.noMatch)
                                    + " '" + lowerQuery + "'");
                            noMatch.setVisibility(View.VISIBLE);
                        }
                    });

                }

                if (contactEntries.size() > 0) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            noMatch.setVisibility(View.GONE);
                        }
                    });
                }

                // A refresh is posted after each processed entry, whether or not that entry
                // matched.
                runOnUiThread(new Runnable() {
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });

            }

        }

    }

}
