/*
 * Lets the user pick group chat members from the locally stored contacts and passes their uids on
 * to GroupCreation. onCreate sets up a RecyclerView over contactEntries and then calls
 * loadContacts to fill that list from the database. Tapping a row moves that contact out of
 * contactEntries and into a chip in the horizontal strip, adding its uid to member and a detail
 * map to pickedContacts. A chip's remove icon reverses this and re-sorts the list. The done button
 * sends member as the "mylist" extra, but only when it holds at least one uid.
 */
package com.allafen.app.GroupChat;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.allafen.app.ContactSync.ContactsSocketPojo;
import com.allafen.app.ContactSync.SortContacts;
import com.allafen.app.R;
import com.allafen.app.SocketChat.AppController;
import com.allafen.app.SocketChat.Utilities;
import com.allafen.app.Utilities.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("ALL")
public class SelectPeopleForGroupChat extends AppCompatActivity  {
    private Toolbar selectGroupToolbar;
    /**
     * Rows shown in the list. The same list instance is handed to the adapter in onCreate, and
     * each add, remove or clear here is followed by notifyDataSetChanged.
     */
    private List<ContactsSocketPojo> contactEntries;

    private RecyclerView lvContacts;
    private SelectNewGroupAdapter adapter;
    /**
     * One map per picked contact, with the keys receiverUid, receiverName, documentId, Username,
     * Image and Status. The chip's remove handler reads these back to rebuild the contact row.
     */
    private List<Map<String, String>> pickedContacts = new ArrayList<Map<String, String>>();
    /**
     * Uids of the picked contacts in tap order. This is the list the done button forwards.
     */
    private ArrayList<String> member = new ArrayList<String>();
    /**
     * Container inside selectGroupMember that holds one chip view for each picked contact.
     */
    private LinearLayout mainlayout;
    private ImageView doneButton;
    private HorizontalScrollView selectGroupMember;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_group);
        selectGroupToolbar = findViewById(R.id.TB_selectgroup1);
        setSupportActionBar(selectGroupToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // setStatusBarColor exists only from Lollipop (API 21) on, so the status bar colour is
        // applied only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.Statusbar));
        }

        contactEntries= new ArrayList<ContactsSocketPojo>();
        adapter = new SelectNewGroupAdapter(this,contactEntries);
        lvContacts =  findViewById(R.id.listContactsgroup);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        lvContacts.setLayoutManager(mLayoutManager);
        lvContacts.setItemAnimator(new DefaultItemAnimator());
        lvContacts.setAdapter(adapter);
        mainlayout = findViewById(R.id.maincontainer);

        doneButton = findViewById(R.id.doneButton);
        selectGroupMember = findViewById(R.id.selectgroupmember);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening GroupCreation requires at least one picked uid; otherwise only a toast
                // is shown.
                if (member.size() > 0) {
                    Intent intent = new Intent(SelectPeopleForGroupChat.this, GroupCreation.class);
                    intent.putStringArrayListExtra("mylist", member);
                    startActivity(intent);
                } else {
                    Toast.makeText(SelectPeopleForGroupChat.this, "Please select atleast one member", Toast.LENGTH_LONG).show();
                }

            }
        });

        // position indexes contactEntries as currently displayed. Because the tapped entry is
        // removed at the end of this handler, a contact cannot be picked again while its chip
        // exists.
        lvContacts.addOnItemTouchListener(new RecyclerItemClickListener(this, lvContacts, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                final Map<String, String> myMap = new HashMap<String, String>();
                myMap.put("receiverUid", contactEntries.get(position).getUid());
                myMap.put("receiverName", contactEntries.get(position).getFirstName());
                // documentId comes from AppController.findDocumentIdOfReceiver, called with the
                // contact's uid, name and avatar URL plus the current GMT timestamp.
                myMap.put("documentId", AppController.findDocumentIdOfReceiver(contactEntries.get(position).getUid(), Utilities.tsInGmt(), contactEntries.get(position).getFirstName(), contactEntries.get(position).getAvatarImageUrl(), 0));
                myMap.put("Username", contactEntries.get(position).getFirstName());
                myMap.put("Image", contactEntries.get(position).getAvatarImageUrl());
                myMap.put("Status", contactEntries.get(position).getStatus());



                // member and pickedContacts grow together, so the remove handler can find the
                // chip's uid in both.
                member.add(contactEntries.get(position).getUid());
                pickedContacts.add(myMap);

                if (member.size()>0){
                    selectGroupMember.setVisibility(View.VISIBLE);

                }
                else {
                    selectGroupMember.setVisibility(View.GONE);
                }

                // Inflated with attachToRoot false, so it takes mainlayout's layout params without
                // being attached yet; it is added explicitly further down.
                final View chip = inflater.inflate(R.layout.viewtoinflate, mainlayout, false);

                final ImageView image = chip.findViewById(R.id.image);
                final TextView phoneNumber = chip.findViewById(R.id.phonenumber);
                // The uid is stored in this TextView, and the remove handler reads it back from
                // there to know which member and map to drop.
                phoneNumber.setText(contactEntries.get(position).getUid());
                TextView selectedMemberName = chip.findViewById(R.id.selectedmembername);
                selectedMemberName.setText(contactEntries.get(position).getFirstName());
                ImageView removeIcon = chip.findViewById(R.id.removeicon);
                image.setPadding(20, 0, 0, 0);

                removeIcon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mainlayout.removeView(chip);
                        // ArrayList.remove(Object) drops only the first string equal to this uid.
                        member.remove(phoneNumber.getText().toString());
                        // put the deselected member back into the contact list
                        for (int i = 0; i < pickedContacts.size(); i++) {
                            // Matching is by uid. The break means only the first matching map is
                            // turned back into a row.
                            if ((pickedContacts.get(i).get("receiverUid").equals(phoneNumber.getText().toString()))) {
                                ContactsSocketPojo contactEntry = new ContactsSocketPojo();
                                contactEntry.setUid(pickedContacts.get(i).get("receiverUid"));
                                contactEntry.setFirstName(pickedContacts.get(i).get("receiverName"));
                                contactEntry.setAvatarImageUrl(pickedContacts.get(i).get("Image"));
                                contactEntry.setStatus(pickedContacts.get(i).get("Status"));
                                // The row is inserted at index 0 and then sorted with
                                // SortContacts, so its final position depends only on that
                                // comparator.
                                contactEntries.add(0, contactEntry);
                                Collections.sort(contactEntries, new SortContacts());
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                                break;
                            }
                        }
                        // Removes the first map equal to the one built for this chip; HashMap
                        // equality compares every entry.
                        pickedContacts.remove(myMap);

                    }
                });

                // Loads the avatar as a bitmap with a placeholder frame, then wraps the result in
                // a circular RoundedBitmapDrawable so the chip shows a round picture.
                Glide.with(SelectPeopleForGroupChat.this).
                        load(contactEntries.get(position).getAvatarImageUrl()).
                        asBitmap().
                        fitCenter().
                        placeholder(R.mipmap.chat_attachment_profile_default_image_frame).
                        into(new BitmapImageViewTarget(image) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                image.setImageDrawable(circularBitmapDrawable);
                            }
                        });


                mainlayout.addView(chip);
                // Scrolls 90 pixels per chip so the newest one comes into view; for example, with
                // 3 chips x = 270.
                selectGroupMember.scrollTo((mainlayout.getChildCount()*90),0);
                // The removal comes after every contactEntries.get(position) read, because it
                // shifts each later row down by one index.
                contactEntries.remove(position);
                adapter.notifyDataSetChanged();

            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
        loadContacts();
    }

    /**
     * Rebuilds contactEntries from the contact maps that the database controller returns for the
     * stored contacts document id. Duplicate maps are collapsed first, then the rows are sorted.
     */
    public void loadContacts()
    {
        // Called from onCreate on the UI thread, where runOnUiThread runs the Runnable at once, so
        // the clear happens before any rows are added.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                contactEntries.clear();
                adapter.notifyDataSetChanged();
            }
        });
        String contactDocumentId = AppController.getInstance().getContactsDocId();
        // A missing document id only produces a toast; the lookup below still runs.
        if(null==contactDocumentId)
        {
            Toast.makeText(this, "No contacts to show...", Toast.LENGTH_SHORT).show();
        }
        List<Map<String, String>> contacts_list;
        contacts_list = AppController.getInstance().getDbController().getContactsInfo(contactDocumentId);

        if(contacts_list!=null)
        {
            // Passing the maps through a HashSet collapses maps with identical keys and values
            // into one, for example two copies of the same contact become one row. The list order
            // then follows the set's iteration order, which the sort at the end replaces.
            Set<Map<String,String>> hs = new HashSet<>();
            hs.addAll(contacts_list);
            contacts_list.clear();
            contacts_list.addAll(hs);
            for (int i = 0; i < contacts_list.size(); i++) {
                ContactsSocketPojo contact = new ContactsSocketPojo();
                Map<String,String> contact_iThPosition = contacts_list.get(i);
                // Maps the stored keys contactUid, contactName, contactPicUrl and contactStatus
                // onto the row fields that the tap handler reads.
                contact.setUid(contact_iThPosition.get("contactUid"));
                contact.setFirstName(contact_iThPosition.get("contactName"));
                contact.setAvatarImageUrl(contact_iThPosition.get("contactPicUrl"));
                contact.setStatus(contact_iThPosition.get("contactStatus"));
                contactEntries.add(contact);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
            // Uses the same comparator as the chip remove handler, so restored rows and loaded
            // rows share one order.
            Collections.sort(contactEntries, new SortContacts());
        }
    }

}
