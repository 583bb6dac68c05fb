/*
 * Shows the user's chats as a list, newest first, and keeps it in step with the local database and
 * with live socket events. onResume and several events rebuild the whole list through addChat,
 * which reads every chat from CouchDbController, sorts the chats by timestamp and fills mChatData.
 * mChatData is also the list handed to ChatListAdapter. The SocketResponseHandler built in
 * onCreateView is given to AppController in onResume; its execute method either inserts a single
 * entry at the top of the list or reloads everything, and it posts each view change to the main
 * thread. Tapping a row opens ChatMessagesScreen and passes on the host activity's action, type
 * and imageUri, so shared content reaches the chosen chat.
 */
package com.allafen.app.SocketChat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.allafen.app.ContactSync.SettingContact;
import com.allafen.app.Database.CouchDbController;
import com.allafen.app.GroupChat.SelectPeopleForGroupChat;
import com.allafen.app.Home.MainActivity;
import com.allafen.app.Profile.Settings;
import com.allafen.app.Profile.Status;
import com.allafen.app.R;
import com.allafen.app.Utilities.CustomLinearLayoutManager;
import com.allafen.app.Utilities.Logger;
import com.allafen.app.Utilities.RecyclerItemClickListener;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment holding the chat list screen; the host activity is cast to MainActivity in several
 * places, so it must be that class or a subclass.
 */
public class ChatList extends Fragment {

    private static final Logger LOGGER = Logger.getLogger(ChatList.class);
    /**
     * Kept across onCreateView calls, so the inflated layout is built only once and reused when
     * the fragment's view is created again.
     */
    private View view;
    private ChatListAdapter mAdapter;
    private RecyclerView recyclerView_chat;
    /**
     * Backing list for the adapter; addChat, the socket handler and the row click handler all read
     * or change this same instance, so it must never be replaced by a new list.
     */
    private ArrayList<ChatListItem> mChatData = new ArrayList<ChatListItem>();
    private TextView userMessagechat;
    private TextView noMatch;
    private SearchView searchView;
    /**
     * Written into the saved state bundle under SAVED_INSTANCE_STATE_CONSUMED_INTENT; no code here
     * sets it, so it keeps its default of false.
     */
    private boolean consumedIntent;
    private final String SAVED_INSTANCE_STATE_CONSUMED_INTENT = "SAVED_INSTANCE_STATE_CONSUMED_INTENT";
    /**
     * Built in onCreateView and passed to AppController in onResume; it stays null until the view
     * has been created.
     */
    private SocketResponseHandler handler;

    public ChatList() {
    }

    /**
     * Saves only the consumedIntent flag; the chat rows are not saved, because onResume rebuilds
     * them from the database.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVED_INSTANCE_STATE_CONSUMED_INTENT, consumedIntent);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        // Inflates the layout the first time only; later calls reuse the cached view.
        if (view == null) {
            view = inflater.inflate(R.layout.chatlist, container, false);
        } else {
            // A reused view may still be attached to its old container, and adding a view that
            // already has a parent throws IllegalStateException, so it is detached first.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        userMessagechat = (TextView) view.findViewById(R.id.userMessagechat);
        recyclerView_chat = (RecyclerView) view.findViewById(R.id.rv);
        recyclerView_chat.setHasFixedSize(true);
        // A new adapter is made on every onCreateView, but it always wraps the same mChatData
        // list.
        mAdapter = new ChatListAdapter(view.getContext(), mChatData);
        recyclerView_chat.setLayoutManager(new CustomLinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView_chat.setItemAnimator(new DefaultItemAnimator());
        recyclerView_chat.setAdapter(mAdapter);
        noMatch = (TextView) view.findViewById(R.id.noMatch);
        recyclerView_chat.addOnItemTouchListener(new RecyclerItemClickListener(view.getContext(), recyclerView_chat, new RecyclerItemClickListener.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                // Skips negative positions so that get(position) below cannot be called with an
                // invalid index.
                if (position >= 0) {
                    // Reads from the adapter's list rather than mChatData, because the position
                    // comes from the adapter and the search filter can change which rows it shows.
                    ChatListItem item = mAdapter.getList().get(position);
                    // The host activity's intent may carry a share action, MIME type and imageUri
                    // extra; these are copied onto the chat intent so the opened chat receives the
                    // shared content.
                    final Intent intentParent = getActivity().getIntent();
                    String action = intentParent.getAction();
                    String type = intentParent.getType();

                    Log.i("action1", "action " + action);
                    Log.i("action1", "type " + type);
                    Log.i("action1", "data " + intentParent.getParcelableExtra("imageUri"));

                    Intent intent = new Intent(view.getContext(), ChatMessagesScreen.class);
                    intent.putExtra("receiverUid", item.getReceiverUid());
                    intent.putExtra("receiverName", item.getReceiverName());
                    intent.putExtra("documentId", item.getDocumentId());
                    intent.putExtra("Username", item.getReceiverName());
                    intent.putExtra("Image", item.getReceiverImageUrl());
                    intent.putExtra("type", item.getIsgroupchat());
                    // Passes the parent's imageUri extra straight through; if the parent has none,
                    // the new intent gets a null extra under the same key.
                    intent.putExtra("imageUri", (Parcelable) intentParent.getParcelableExtra("imageUri"));
                    intent.setAction(action);
                    intent.setType(type);

                    // Clears the unread flag in memory and in the database before the chat opens,
                    // so the row no longer shows as unread when the list is rebuilt.
                    if (item.hasNewMessage()) {
                        item.setHasNewMessage(false);
                        CouchDbController db = AppController.getInstance().getDbController();
                        db.updateChatListOnViewingMessage(item.getDocumentId());
                    }
                    // FLAG_ACTIVITY_NEW_TASK is set on the intent before it starts; the slide
                    // animation below is applied to the host activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));


        // Socket callback for this screen. Each view change goes through runOnUiThread, so it runs
        // on the main thread whichever thread calls execute. Unknown event names are ignored.
        handler = new SocketResponseHandler(getActivity()) {
            @Override
            public void execute(String event, JSONObject jsonObject) throws JSONException {
                LOGGER.debug("event :: " + event);
                LOGGER.debug(">> " + jsonObject.toString());
                // Group events are handled only for groupType 1 and groupType 9; any other value
                // does nothing.
                if (event.equals(ServerEvents.group.value)) {
                    int groupType = jsonObject.getInt("groupType");
                    // Builds a new group row from the event and always puts it at the top, without
                    // checking whether the group is already listed.
                    if (groupType == 1) {
                        String senderChat = jsonObject.getString("groupName");
                        String timestampChat = jsonObject.getString("timeStamp");
                        String receiverUid = jsonObject.getString("groupId");
                        String servermessage = jsonObject.getString("servermessage");
                        final String profilePic = jsonObject.getString("profilePic");
                        ChatListItem chat = new ChatListItem();
                        chat.setReceiverUid(receiverUid);
                        chat.setNewMessage(servermessage);
                        // Marked as read and given an empty count, unlike the message branches,
                        // which mark their rows unread.
                        chat.setHasNewMessage(false);
                        chat.setIsgroupchat(1);
                        chat.setReceiverImageUrl(profilePic);

                        String docId = AppController.getInstance().findDocumentIdOfReceiver(receiverUid);
                        chat.setDocumentId(docId);
                        // The date and the time fields both get the same epochtoGmt string made
                        // from the event timestamp.
                        String date = Utilities.epochtoGmt(timestampChat);
                        String time = Utilities.epochtoGmt(timestampChat);
                        chat.setNewMessageDate(date);
                        chat.setNewMessageTime(time);
                        chat.setNewMessageCount("");
                        chat.setReceiverName(senderChat);
                        // Inserting at index 0 puts the newest group first; the adapter sees the
                        // change only after notifyDataSetChanged below.
                        mChatData.add(0, chat);
                        // The list has just grown by one, so only the second check can hide the
                        // empty-list message; the first has no effect here.
                        if (mChatData.size() == 0) {
                            getActivity().runOnUiThread(new Runnable() {

                                public void run() {
                                    userMessagechat.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                        if (mChatData.size() > 0) {
                            getActivity().runOnUiThread(new Runnable() {

                                public void run() {
                                    userMessagechat.setVisibility(View.GONE);
                                }
                            });
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    } else if (groupType == 9) {
                        String sender = jsonObject.getString("to");
                        String messageType = jsonObject.getString("type");
                        String timestamp = jsonObject.getString("timestamp");
                        String message;
                        // Type "0" is Base64 text decoded as UTF-8; types 1 to 4, 6 and 7 get
                        // fixed labels; any other value, including "5" or an unknown code, falls
                        // through to "New Audio". For example, type "3" shows as "New Location".
                        if (messageType.equals("0")) {
                            message = jsonObject.getString("payload").trim();
                            try {
                                // If UTF-8 were unsupported, message would keep the still-encoded
                                // trimmed payload instead of the decoded text.
                                message = new String(Base64.decode(message, Base64.DEFAULT), "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        } else if (messageType.equals("1")) {
                            message = "New Image";
                        } else if (messageType.equals("2")) {
                            message = "New Video";
                        } else if (messageType.equals("3")) {
                            message = "New Location";
                        } else if (messageType.equals("4")) {
                            message = "New Contact";
                        } else if (messageType.equals("6")) {
                            message = "New Stickers";
                        } else if (messageType.equals("7")) {
                            message = "New doodle";
                        } else {
                            message = "New Audio";
                        }
                        ChatListItem chat = new ChatListItem();
                        chat.setReceiverUid(sender);
                        chat.setNewMessage(message);
                        chat.setHasNewMessage(true);
                        chat.setIsgroupchat(1);
                        String docId = AppController.getInstance().findDocumentIdOfReceiver(sender);
                        chat.setDocumentId(docId);
                        String date = Utilities.epochtoGmt(timestamp);
                        String time = Utilities.epochtoGmt(timestamp);
                        chat.setNewMessageDate(date);
                        chat.setNewMessageTime(time);
                        // The chat index document holds two parallel arrays, receiver uids and
                        // their chat document ids; the matching index is used to find this
                        // sender's chat document.
                        Map<String, Object> chatDetails = AppController.getInstance().getDbController()
                                .getAllChatDetails(AppController.getInstance().getChatDocId());
                        String chatid = null;
                        if (chatDetails != null) {
                            @SuppressWarnings("unchecked")
                            ArrayList<String> receiverUidArray = (ArrayList<String>) chatDetails
                                    .get("receiverUidArray");
                            @SuppressWarnings("unchecked")
                            ArrayList<String> receiverDocIdArray = (ArrayList<String>) chatDetails
                                    .get("receiverDocIdArray");
                            // The loop has no break, so if the sender appears more than once, the
                            // last matching document id is used.
                            for (int i = 0; i < receiverUidArray.size(); i++) {
                                if (receiverUidArray.get(i).equals(sender)) {
                                    chatid = receiverDocIdArray.get(i);
                                }
                            }
                            // The unread count is filled in only when a chat document was found;
                            // otherwise it keeps whatever default ChatListItem has.
                            if (chatid != null) {
                                String newMessageCount = AppController.getInstance().getDbController()
                                        .getNewMessageCount(chatid);
                                chat.setNewMessageCount(newMessageCount);
                            }
                        }
                        // Index of an existing row for this sender, or -1; this decides between
                        // adding a new row and moving the existing one.
                        int alreadyInContact = alreadyInContact(sender);
                        if (alreadyInContact == -1) {
                            // Name and image come from the stored chat receiver details when a
                            // chat document exists; otherwise the raw sender id is shown as the
                            // name, with an empty image URL.
                            if (chatid != null) {
                                Map<String, String> map = AppController.getInstance()
                                        .getDbController().getChatReceiverDetails(chatid);
                                chat.setReceiverName(map.get("name"));
                                chat.setReceiverImageUrl(map.get("imageUrl"));
                            } else {
                                chat.setReceiverName(sender);
                                chat.setReceiverImageUrl("");
                            }
                            mChatData.add(0, chat);
                            if (mChatData.size() == 0) {
                                getActivity().runOnUiThread(new Runnable() {

                                    public void run() {
                                        userMessagechat.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                            if (mChatData.size() > 0) {
                                getActivity().runOnUiThread(new Runnable() {

                                    public void run() {
                                        userMessagechat.setVisibility(View.GONE);
                                    }
                                });
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                        } else {
                            // Keeps the name and image already shown, because the event does not
                            // carry them, then removes the old row and inserts the new one at 0.
                            // For example, a sender at index 3 moves to the top, and rows 0 to 2
                            // shift down to 1 to 3.
                            chat.setReceiverImageUrl(mChatData.get(alreadyInContact)
                                    .getReceiverImageUrl());
                            chat.setReceiverName(mChatData.get(alreadyInContact)
                                    .getReceiverName());
                            mChatData.remove(alreadyInContact);
                            mChatData.add(0, chat);
                            if (mChatData.size() == 0) {
                                getActivity().runOnUiThread(new Runnable() {

                                    public void run() {
                                        userMessagechat.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                            if (mChatData.size() > 0) {
                                getActivity().runOnUiThread(new Runnable() {

                                    public void run() {
                                        userMessagechat.setVisibility(View.GONE);
                                    }
                                });
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                } else if (event.equals("MessageFromServer")) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            addChat();
                        }
                    });

                } else if (event.equals(ServerEvents.chatHistory.value)) {
                    String sender = jsonObject.getString("from");
                    String timestamp = jsonObject.getString("timestamp");
                    String messageType = jsonObject.getString("type");
                    String message;
                    // Same type-to-text mapping as the group branch: "0" is decoded Base64 UTF-8
                    // text, and any code not listed becomes "New Audio".
                    if (messageType.equals("0")) {
                        message = jsonObject.getString("payload").trim();
                        try {
                            message = new String(Base64.decode(message, Base64.DEFAULT), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else if (messageType.equals("1")) {
                        message = "New Image";
                    } else if (messageType.equals("2")) {
                        message = "New Video";
                    } else if (messageType.equals("3")) {
                        message = "New Location";
                    } else if (messageType.equals("4")) {
                        message = "New Contact";
                    } else if (messageType.equals("6")) {
                        message = "New Stickers";
                    } else if (messageType.equals("7")) {
                        message = "New doodle";
                    } else {
                        message = "New Audio";
                    }
                    ChatListItem chat = new ChatListItem();
                    chat.setReceiverUid(sender);
                    chat.setNewMessage(message);
                    chat.setHasNewMessage(true);
                    // Delivery ticks are hidden, because these rows show an incoming or unread
                    // message.
                    chat.setShowTick(false);
                    String docId = AppController.getInstance().findDocumentIdOfReceiver(sender);
                    chat.setDocumentId(docId);
                    String date = Utilities.epochtoGmt(timestamp);
                    String time = Utilities.epochtoGmt(timestamp);
                    chat.setNewMessageDate(date);
                    chat.setNewMessageTime(time);
                    // The unread count is read from the chat document that
                    // findDocumentIdOfReceiver returns for the sender, the same id stored as docId
                    // above.
                    String newMessageCount = AppController.getInstance().getDbController()
                            .getNewMessageCount(AppController.getInstance().findDocumentIdOfReceiver(sender));
                    chat.setNewMessageCount(newMessageCount);
                    int alreadyInContact = alreadyInContact(sender);
                    if (alreadyInContact == -1) {
                        // For a sender with no row yet, the name and image come from the contacts
                        // document, not from the chat receiver details used by the group branch.
                        String name = AppController.getInstance().getDbController().getContactName(AppController.getInstance().getContactsDocId(), sender);
                        String imageUrl = AppController.getInstance().getDbController().getContactImageUrl(AppController.getInstance().getContactsDocId(), sender);
                        chat.setReceiverName(name);
                        chat.setReceiverImageUrl(imageUrl);
                        mChatData.add(0, chat);
                        if (mChatData.size() == 0) {
                            getActivity().runOnUiThread(new Runnable() {

                                public void run() {
                                    userMessagechat.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                        if (mChatData.size() > 0) {
                            getActivity().runOnUiThread(new Runnable() {

                                public void run() {
                                    userMessagechat.setVisibility(View.GONE);
                                }
                            });
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        // Keeps the shown name and image of the existing row, then moves the
                        // refreshed row to the top, so the list length stays the same.
                        chat.setReceiverImageUrl(mChatData.get(alreadyInContact).getReceiverImageUrl());
                        chat.setReceiverName(mChatData.get(alreadyInContact).getReceiverName());
                        mChatData.remove(alreadyInContact);
                        mChatData.add(0, chat);
                        if (mChatData.size() == 0) {
                            getActivity().runOnUiThread(new Runnable() {

                                public void run() {
                                    userMessagechat.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                        if (mChatData.size() > 0) {
                            getActivity().runOnUiThread(new Runnable() {

                                public void run() {
                                    userMessagechat.setVisibility(View.GONE);
                                }
                            });
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                } else if (event.equals(ServerEvents.sendMessageToServer.value)) {
                    String sender = jsonObject.getString("from");
                    String messageType = jsonObject.getString("type");
                    String timestamp = jsonObject.getString("timestamp");
                    String message;
                    // Same payload mapping: "0" is decoded text, the listed codes get labels, and
                    // any other code becomes "New Audio".
                    if (messageType.equals("0")) {
                        message = jsonObject.getString("payload").trim();
                        try {
                            message = new String(Base64.decode(message, Base64.DEFAULT), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else if (messageType.equals("1")) {
                        message = "New Image";
                    } else if (messageType.equals("2")) {
                        message = "New Video";
                    } else if (messageType.equals("3")) {
                        message = "New Location";
                    } else if (messageType.equals("4")) {
                        message = "New Contact";
                    } else if (messageType.equals("6")) {
                        message = "New Stickers";
                    } else if (messageType.equals("7")) {
                        message = "New doodle";
                    } else {
                        message = "New Audio";
                    }
                    ChatListItem chat = new ChatListItem();
                    chat.setReceiverUid(sender);
                    chat.setNewMessage(message);
                    chat.setHasNewMessage(true);
                    chat.setShowTick(false);
                    String docId = AppController.getInstance().findDocumentIdOfReceiver(sender);
                    chat.setDocumentId(docId);
                    String date = Utilities.epochtoGmt(timestamp);
                    String time = Utilities.epochtoGmt(timestamp);
                    chat.setNewMessageDate(date);
                    chat.setNewMessageTime(time);
                    String newMessageCount = AppController.getInstance().getDbController()
                            .getNewMessageCount(AppController.getInstance().findDocumentIdOfReceiver(sender));
                    chat.setNewMessageCount(newMessageCount);
                    int alreadyInContact = alreadyInContact(sender);
                    // A new sender gets its name and image from the contacts document before being
                    // inserted at the top.
                    if (alreadyInContact == -1) {
                        String name = AppController.getInstance().getDbController().getContactName(AppController.getInstance().getContactsDocId(), sender);
                        String imageUrl = AppController.getInstance().getDbController().getContactImageUrl(AppController.getInstance().getContactsDocId(), sender);
                        chat.setReceiverName(name);
                        chat.setReceiverImageUrl(imageUrl);
                        mChatData.add(0, chat);
                        if (mChatData.size() == 0) {
                            getActivity().runOnUiThread(new Runnable() {

                                public void run() {
                                    userMessagechat.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                        if (mChatData.size() > 0) {
                            getActivity().runOnUiThread(new Runnable() {

                                public void run() {
                                    userMessagechat.setVisibility(View.GONE);
                                }
                            });
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        // An existing sender's row is replaced and moved to index 0, keeping its
                        // displayed name and image.
                        chat.setReceiverImageUrl(mChatData.get(alreadyInContact).getReceiverImageUrl());
                        chat.setReceiverName(mChatData.get(alreadyInContact).getReceiverName());
                        mChatData.remove(alreadyInContact);
                        mChatData.add(0, chat);
                        if (mChatData.size() == 0) {
                            getActivity().runOnUiThread(new Runnable() {

                                public void run() {
                                    userMessagechat.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                        if (mChatData.size() > 0) {
                            getActivity().runOnUiThread(new Runnable() {

                                public void run() {
                                    userMessagechat.setVisibility(View.GONE);
                                }
                            });
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                } else if (event.equals(ServerEvents.broadCastProfile.value)) {
                    ((MainActivity) getActivity()).contactToUpdate = true;
                    ((MainActivity) getActivity()).callToUpdate = true;
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            addChat();
                        }
                    });

                }
            }
        };

        return view;
    }

    /**
     * Clears only the MIME type on the host intent, so later row taps pass a null type to
     * ChatMessagesScreen; the action and the imageUri extra stay on the intent.
     */
    @Override
    public void onPause() {
        super.onPause();
        getActivity().getIntent().setType(null);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (menu.findItem(R.id.end_cs) != null)
            menu.findItem(R.id.end_cs).setVisible(false);
        getActivity().getMenuInflater().inflate(R.menu.chats_screen, menu);
        menu.findItem(R.id.select_groupchat).setVisible(false);
        MenuItem searchItem = menu.findItem(R.id.chatsc_searchIcon);
        // The search action view filters the adapter as text changes; the chat icon is hidden
        // while search is open and shown again when it closes.
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getString(R.string.search));
        searchView.setIconified(true);
        searchView.setIconifiedByDefault(true);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.setQuery(query, false);
                // Returning false leaves the submit to SearchView's default handling; the
                // filtering itself is done in onQueryTextChange.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on every keystroke; an empty string is passed on as well, which is how
                // clearing the query is handled.
                mAdapter.getFilter().filter(newText);
                return false;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        noMatch.setVisibility(View.GONE);
                    }
                });
                menu.findItem(R.id.chatsceen_chatIcon).setVisible(true);
                searchView.setQuery("", false);
                return false;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Hides the new-chat icon while the search field is expanded, so it does not crowd
                // the search box.
                menu.findItem(R.id.chatsceen_chatIcon).setVisible(false);
            }
        });
        // Collapses the search view and removes its focus, so the menu always starts with only the
        // search icon showing.
        searchView.setIconifiedByDefault(true);
        searchView.clearFocus();
        searchView.setIconified(true);
        AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        try {
            // Reflection sets the private cursor drawable field of TextView to 0, which draws the
            // cursor in the text colour; if the field cannot be found or set, the error is printed
            // and the default cursor stays.
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchTextView, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each handled item opens its screen with the same slide-in transition; the result of the
     * superclass method is always returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.chatsceen_chatIcon:
                Intent i = new Intent(getActivity(), SettingContact.class);
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;
            case R.id.select_groupchat:
                Intent j = new Intent(getActivity(), SelectPeopleForGroupChat.class);
                startActivity(j);
                getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;

            case R.id.chats_status:
                Intent statusIntent = new Intent(getActivity(), Status.class);
                startActivity(statusIntent);
                getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;
            case R.id.chats_settings:
                Intent settingIntent = new Intent(getActivity(), Settings.class);
                startActivity(settingIntent);
                getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                // Settings also finishes the host activity, so going back from Settings does not
                // return to this screen; execution then falls into the default case, which does
                // nothing.
                getActivity().finish();
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs each time the screen comes to the front: it clears stored notifications, makes sure the
     * socket is connected, passes this screen's handler to AppController and rebuilds the list.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Opening the list resets the stored pending-notification list to an empty JSON array.
        SharedPreferences.Editor prefsEditor = (getActivity().getSharedPreferences("defaultPreferences", Context.MODE_PRIVATE)).edit();
        // Replaces the stored notification list with an empty JSON array ("[]"), so notifications
        // already counted are dropped once the list has been opened.
        prefsEditor.putString("chatNotificationArray", new Gson().toJson(new ArrayList<ChatNotificationPojo>()));
        prefsEditor.apply();

        NotificationManager nMgr = (NotificationManager) view.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification posted with id 0 only; notifications with other ids stay.
        nMgr.cancel(0);
        if (!AppController.getInstance().isSocketConnected())
            AppController.connectSocket();
        // onCreateView runs before onResume, so handler is normally set here; the check avoids
        // passing null if it is not.
        if (handler != null)
            AppController.initSocketHandlerInstance(handler);
        addChat();
    }

    /**
     * Can be called before the fragment is attached, which is why getActivity is checked before
     * the MainActivity cast.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (getActivity() != null) {
                hideKeyboard(getActivity());
                // contactRefreshChat is a one-shot flag on MainActivity: it triggers one reload
                // and is then reset.
                if (((MainActivity) getActivity()).contactRefreshChat) {
                    addChat();
                    ((MainActivity) getActivity()).contactRefreshChat = false;
                }
            }
        } else {
            // When the tab is hidden with search open, the search is collapsed and the list
            // reloaded, so any filter does not remain when the user comes back.
            if (searchView != null && !searchView.isIconified()) {
                searchView.setIconified(true);
                addChat();
            }
        }
    }

    /**
     * Rebuilds mChatData from the database. The clear is posted to the main thread while the
     * database reads run on the calling thread. Rows are appended in sorted order and the adapter
     * is told after each one. If the chat index document is missing, the list simply stays empty.
     */
    public void addChat() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                mChatData.clear();
                mAdapter.notifyDataSetChanged();
            }
        });
        CouchDbController db = AppController.getInstance().getDbController();
        Map<String, Object> map = db.getAllChatDetails(AppController.getInstance()
                .getChatDocId());
        if (map != null) {
            @SuppressWarnings("unchecked")
            ArrayList<String> receiverUidArray = (ArrayList<String>) map.get("receiverUidArray");
            @SuppressWarnings("unchecked")
            ArrayList<String> receiverDocIdArray = (ArrayList<String>) map.get("receiverDocIdArray");
            ArrayList<Map<String, Object>> chats = new ArrayList<Map<String, Object>>();
            // receiverUidArray and receiverDocIdArray are parallel, so index i of each refers to
            // the same chat; the doc id array must be at least as long as the uid array.
            for (int i = 0; i < receiverUidArray.size(); i++) {
                chats.add(i, db.getParticularChatInfo(receiverDocIdArray.get(i)));
                // Sorting after each insertion gives the same final order as a single sort after
                // the loop, as set by TimestampSorter.
                Collections.sort(chats, new TimestampSorter());
            }

            for (int i = 0; i < chats.size(); i++) {
                Map<String, Object> chat_item = chats.get(i);
                ChatListItem chat = new ChatListItem();
                // Casting to Boolean and Integer unboxes the values, so a chat document missing
                // hasNewMessage or type throws NullPointerException here.
                boolean hasNewMessage = (Boolean) chat_item.get("hasNewMessage");
                chat.setHasNewMessage(hasNewMessage);
                int groupchatIdentification = (Integer) chat_item.get("type");
                chat.setShowTick(false);
                // Unread chats show the stored new-message text, time, date and count; read chats
                // show the last message instead.
                if (hasNewMessage) {
                    chat.setNewMessageTime((String) chat_item.get("newMessageTime"));
                    chat.setNewMessage((String) chat_item.get("newMessage"));
                    chat.setNewMessageDate((String) chat_item.get("newMessageDate"));
                    chat.setNewMessageCount((String) chat_item.get("newMessageCount"));
                    chat.setIsgroupchat(groupchatIdentification);
                } else {
                    Map<String, Object> lastMessageDetails = db.getLastMessageDetails((String) chat_item.get("selfDocId"));
                    // A tick is shown only when the last message was sent by this user, and its
                    // state comes from the stored deliveryStatus.
                    if (lastMessageDetails.get("isSelf") != null) {
                        if ((Boolean) lastMessageDetails.get("isSelf")) {
                            chat.setShowTick(true);
                            chat.setTickStatus((String) lastMessageDetails.get("deliveryStatus"));
                        }
                    }
                    String message = (String) lastMessageDetails.get("lastMessage");
                    // A missing last message becomes an empty preview, while the "No Messages To
                    // Show!!" marker skips the chat entirely, so chats without messages are not
                    // listed.
                    if (message == null) {
                        message = "";
                    } else if (message.equals("No Messages To Show!!")) {
                        continue;
                    }
                    String time = (String) lastMessageDetails.get("lastMessageTime");
                    String date = (String) lastMessageDetails.get("lastMessageDate");
                    chat.setNewMessageTime(time);
                    chat.setNewMessage(message);
                    chat.setNewMessageDate(date);
                    // Read chats always show a count of "0".
                    chat.setNewMessageCount("0");
                    chat.setIsgroupchat(groupchatIdentification);
                }
                chat.setDocumentId((String) chat_item.get("selfDocId"));
                chat.setReceiverUid((String) chat_item.get("selfUid"));
                chat.setReceiverImageUrl((String) chat_item.get("receiverImageUrl"));
                LOGGER.debug("selfUid " + chat_item.get("selfUid"));
                LOGGER.debug("groupchatIdentification " + groupchatIdentification);
                LOGGER.debug("receiverName " + chat_item.get("receiverName"));
                // Type 0 rows take their name from the contacts document by uid; any other type
                // uses the receiverName stored in the chat document.
                if (groupchatIdentification == 0)
                    chat.setReceiverName(AppController.getInstance().getDbController()
                            .getContactName(AppController.getInstance().getContactsDocId(), (String) chat_item.get("selfUid")));
                else
                    chat.setReceiverName((String) chat_item.get("receiverName"));

                // Appends in sorted order. Each posted runnable refreshes the adapter and the
                // empty-list message, so the list fills in row by row.
                mChatData.add(chat);
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (mChatData.size() == 0) {
                            userMessagechat.setVisibility(View.VISIBLE);
                        }
                        if (mChatData.size() > 0) {
                            userMessagechat.setVisibility(View.GONE);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
            // After all rows are queued, scrolls to position 0 so the newest chat is visible.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    recyclerView_chat.scrollToPosition(0);
                }
            });
        }
    }

    /**
     * Returns the index of the first row whose receiver uid equals sender, or -1 if none does. For
     * example, with uids [a, b, c] and sender "b" it returns 1. A row with a null uid would throw
     * at equals.
     */
    public int alreadyInContact(String sender) {
        int j = -1;
        for (int i = 0; i < mChatData.size(); i++) {
            if (mChatData.get(i).getReceiverUid().equals(sender)) {
                j = i;
                break;
            }
        }
        return j;
    }

    /**
     * ctx must be an Activity, because it is cast to read the focused view; without a focused view
     * there is no window token, so nothing is hidden.
     */
    public static void hideKeyboard(Context ctx) {
        InputMethodManager inputManager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // check if no view has focus:
        View v = ((Activity) ctx).getCurrentFocus();
        // With nothing focused, the keyboard is not open for any view, so the method returns
        // early.
        if (v == null) {
            return;
        }
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
