/*
 * Lets the user pick one contact to add to an existing group. onCreate reads the group's id, name,
 * creator and current admin and member uid lists from the launching intent, registers a socket
 * handler and fills the list through loadContacts with stored contacts that are not already in the
 * group, deduplicated and sorted. Tapping a row shows a blocking progress dialog and emits a group
 * request naming that contact. When the socket reports "addnewmember", the dialog is dismissed,
 * ProfileScreen opens with the group's chat extras and this activity finishes.
 */
package com.allafen.app.GroupChat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.allafen.app.ContactSync.ContactsAdapterSocket;
import com.allafen.app.ContactSync.ContactsSocketPojo;
import com.allafen.app.ContactSync.SortContacts;
import com.allafen.app.Profile.ProfileScreen;
import com.allafen.app.R;
import com.allafen.app.SocketChat.AppController;
import com.allafen.app.SocketChat.ServerEvents;
import com.allafen.app.SocketChat.SocketResponseHandler;
import com.allafen.app.Utilities.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectMembersToAdd extends Activity implements AdapterView.OnItemClickListener {

	private EditText mSearchEt;
	private ListView lvContacts;

	private ContactsAdapterSocket adapter;

	/**
	 * Backing list shared with the adapter: loadContacts fills it in place, so the adapter sees
	 * the same entries without a copy.
	 */
	private List<ContactsSocketPojo> contactEntries;

	private ProgressDialog dialog;

	private String groupName, groupId, createdBy;

	/**
	 * These empty defaults are replaced in onCreate by the intent's extras, so both lists must be
	 * passed in; loadContacts calls size() on them.
	 */
	private ArrayList<String> adminList = new ArrayList<>();

	private ArrayList<String> memberList = new ArrayList<>();

	/**
	 * Static, so it outlives this activity and keeps whatever the most recent onCreate read from
	 * the "docId" extra.
	 */
	public static String docId;

	/**
	 * Carried back as extras when ProfileScreen is reopened from the socket reply or the up
	 * button.
	 */
	private String receiverUid, receiverName, Image, documentId, username;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts);

		setTitle(R.string.titlesettinfcontact);

		// The handler is registered before any row can be tapped, so the reply to the emitted
		// request has somewhere to arrive.
		initializeCallback();

		// Looks up the platform action bar's title view by resource name; the styling below needs
		// that view to exist in the current theme.
		int actionBarTitle = getResources().getIdentifier("action_bar_title",
				"id", "android");
		TextView titleView = (TextView) findViewById(actionBarTitle);
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(17);

		Typeface typeFace = Typeface.createFromAsset(getAssets(),
				"fonts/robotoregular.ttf");
		titleView.setTypeface(typeFace);


		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			window.setStatusBarColor(getResources().getColor(R.color.Statusbar));
		}

		// Uid strings, compared against each contact's "contactUid" in loadContacts.
		adminList = (ArrayList<String>) getIntent().getSerializableExtra("adminList");
		memberList = (ArrayList<String>) getIntent().getSerializableExtra("memberList");
		groupId = getIntent().getStringExtra("groupId");
		groupName = getIntent().getStringExtra("groupName");
		createdBy = getIntent().getStringExtra("createdBy");

		Bundle ChatActivityBundle = getIntent().getExtras();

		// The group id serves as the chat receiver uid when ProfileScreen is reopened.
		receiverUid = groupId;
		receiverName = ChatActivityBundle.getString("receiverNamechat");
		documentId = ChatActivityBundle.getString("documentIdchat");
		Image = ChatActivityBundle.getString("Imagechat");
		username = ChatActivityBundle.getString("Usernamechat");
		docId=ChatActivityBundle.getString("docId");

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			dialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
		} else {
			dialog = new ProgressDialog(this);
		}
		dialog.setMessage("Wait  :) ");
		// Not cancelable, so once shown it stays up until the "addnewmember" event dismisses it.
		dialog.setCancelable(false);


		// getActionBar() can return null, for example under a theme without an action bar; the
		// resulting exception is caught and only printed.
		try {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (NullPointerException e) {
			e.printStackTrace();

		}


		contactEntries = new ArrayList<ContactsSocketPojo>();

		adapter = new ContactsAdapterSocket(this, contactEntries);

		lvContacts = (ListView) findViewById(R.id.listContacts);

		lvContacts.setAdapter(adapter);

		lvContacts.setOnItemClickListener(this);

		mSearchEt = (EditText) findViewById(R.id.searchContacts);
		mSearchEt.setVisibility(View.VISIBLE);
		mSearchEt.addTextChangedListener(new SearchWatcher());

		loadContacts();

	}

	private void initializeCallback() {
		// Socket events reach this activity through execute(event, data); only "addnewmember" is
		// handled, and other event names fall through with no effect.
		AppController.initSocketHandlerInstance(new SocketResponseHandler(SelectMembersToAdd.this) {
			@Override
			public void execute(String event, JSONObject data) throws JSONException {
				if (event.equals("addnewmember")) {

					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					// Navigation is posted with runOnUiThread instead of running directly inside
					// execute.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(SelectMembersToAdd.this, ProfileScreen.class);
							intent.putExtra("receiverUidchat", receiverUid);
							intent.putExtra("receiverNamechat", receiverName);
							intent.putExtra("documentIdchat", documentId);
							intent.putExtra("Usernamechat", username);
							intent.putExtra("Imagechat", Image);
							intent.putExtra("docId",documentId);
							intent.putExtra("isOpenforeGroupChat", 1);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							overridePendingTransition(R.anim.left_in,
									R.anim.right_out);
							// Finishing removes the picker, so back from ProfileScreen does not
							// return here.
							finish();

						}
					});

				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> av, View view, int position, long id) {
		// Shown before emitting; the only dismissal in this class is in the "addnewmember"
		// handler.
		dialog.show();

		JSONObject obj = new JSONObject();
		try {
			// If a put throws, the exception is printed and the partly filled object is still
			// emitted below.
			obj.put("from", SessionManager.getInstance(this).getPhoneNumberOfCurrentUser());
			obj.put("createdBy", createdBy);
			obj.put("groupName", groupName);
			obj.put("groupId", groupId);
			// position indexes the rows shown, which after a search are the adapter's filtered list.
			obj.put("memNum", adapter.getItem(position).getUid());
			obj.put("groupType", 5);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The server's answer comes back as the "addnewmember" event handled in
		// initializeCallback.
		AppController.getInstance().emit(ServerEvents.group.value, obj);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are inflated, so selections here come from the home-as-up button enabled in
		// onCreate.
		return true;
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Any selected item reopens ProfileScreen with the same extras as the "addnewmember" path,
		// whereas back only finishes.
		Intent intent = new Intent(this,
				ProfileScreen.class);
		intent.putExtra("receiverUidchat", receiverUid);
		intent.putExtra("receiverNamechat", receiverName);
		intent.putExtra("documentIdchat", documentId);
		intent.putExtra("Usernamechat", username);
		intent.putExtra("Imagechat", Image);
		intent.putExtra("docId",documentId);
		intent.putExtra("isOpenforeGroupChat", 1);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		overridePendingTransition(R.anim.left_in,
				R.anim.right_out);
		finish();

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.left_in,
				R.anim.right_out);
	}


	public void loadContacts() {
		// A null id shows a toast but does not return early; getContactsInfo is still called with
		// it, and a null result skips the list building.
		String requiredDocId = AppController.getInstance().getContactsDocId();

		if (requiredDocId == null)
			Toast.makeText(SelectMembersToAdd.this, "No contacts to show...", Toast.LENGTH_SHORT).show();

		List<Map<String, String>> contacts_list = null;
		contacts_list = AppController.getInstance().getDbController().getContactsInfo(requiredDocId);

		if (contacts_list != null) {

			// Drop contacts that are already admins or members of the group
			for (int i = 0; i < adminList.size(); i++) {
				for (int j = 0; j < contacts_list.size(); j++) {
					// Every contact map must hold "contactUid"; a missing key makes get() return
					// null and equals() throw.
					if (contacts_list.get(j).get("contactUid").equals(adminList.get(i))) {
						contacts_list.remove(contacts_list.get(j));
						j--;
					}
				}
			}
			for (int i = 0; i < memberList.size(); i++) {
				for (int j = 0; j < contacts_list.size(); j++) {
					if (contacts_list.get(j).get("contactUid").equals(memberList.get(i))) {
						contacts_list.remove(contacts_list.get(j));
						j--;
					}
				}
			}

			// Remove duplicate entries
			Set<Map<String, String>> hs = new HashSet<>();
			hs.addAll(contacts_list);
			contacts_list.clear();
			contacts_list.addAll(hs);
			for (int i = 0; i < contacts_list.size(); i++) {
				ContactsSocketPojo contact = new ContactsSocketPojo();
				Map<String, String> contact_iThPosition = contacts_list.get(i);

				contact.setUid(contact_iThPosition.get("contactUid"));
				contact.setFirstName(contact_iThPosition.get("contactName"));
				contact.setAvatarImageUrl(contact_iThPosition.get("contactPicUrl"));
				contact.setStatus(contact_iThPosition.get("contactStatus"));

				contactEntries.add(contact);
				// One notify is posted for each added contact; called from onCreate on the UI
				// thread, runOnUiThread runs it straight away.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});

			}

			// Sorted after deduplication, using SortContacts for the order.
			Collections.sort(contactEntries, new SortContacts());
		}

	}

	private class SearchWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Filter the list by the text entered by the user
			adapter.getFilter().filter(mSearchEt.getText().toString());
		}

	}

}
