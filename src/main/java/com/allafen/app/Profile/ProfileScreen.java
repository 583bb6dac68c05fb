/*
 * Shows a group's profile and sends the group's change requests over the socket; the screen never
 * edits the group itself but redraws from local records whenever a socket event arrives. showGroup
 * fills the name, picture and member list from two stored records, and the numbers list and the
 * adapter it rebuilds are read by the tap handlers. Each edit goes out through emitGroup or
 * emitFrom and is shown only after the server answers and the handler calls showGroup again. A new
 * picture is first uploaded over HTTP, and the returned URL is what gets sent.
 */
package com.allafen.app.Profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.allafen.app.Database.CouchDbController;
import com.allafen.app.GroupChat.NewGroupMember;
import com.allafen.app.GroupChat.SelectMembersToAdd;
import com.allafen.app.R;
import com.allafen.app.SocketChat.AppController;
import com.allafen.app.SocketChat.ServerEvents;
import com.allafen.app.SocketChat.SocketResponseHandler;
import com.allafen.app.SocketChat.Utilities;
import com.allafen.app.UploadToServer.FileUploadService;
import com.allafen.app.UploadToServer.ServiceGenerator;
import com.allafen.app.Utilities.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group's profile: its picture and name (tap to change them), its admins and members (an admin
 * taps one to make him admin or remove him), adding members through SelectMembersToAdd, and
 * leaving the group. Extras: receiverUidchat (the group id), receiverNamechat, documentIdchat
 * (the group's chat document), Imagechat, Usernamechat, docId.
 */
public class ProfileScreen extends AppCompatActivity {

    private static final Logger LOGGER = Logger.getLogger(ProfileScreen.class);
    /**
     * Request code that onActivityResult matches to know the result is the picked picture.
     */
    private static final int PICK_IMAGE = 1;

    /**
     * These start from the extras; showGroup overwrites groupName and image with the chat record's
     * values when those are present.
     */
    private String groupId, groupName, documentId, image, username, docId;
    /**
     * Rebuilt on each showGroup; with no saved record it is an empty NewGroupMember, so admins()
     * and members() give empty lists.
     */
    private NewGroupMember group;
    /**
     * Kept in step with the adapter rows: row i shows numbers.get(i), admins first, then members,
     * so a tapped position maps straight to a number.
     */
    private final ArrayList<String> numbers = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ImageView groupPic;
    private TextView groupNameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_screen);
        Bundle extras = getIntent().getExtras();
        groupId = extras.getString("receiverUidchat");
        groupName = extras.getString("receiverNamechat");
        documentId = extras.getString("documentIdchat");
        image = extras.getString("Imagechat");
        username = extras.getString("Usernamechat");
        docId = extras.getString("docId");

        groupPic = findViewById(R.id.profile_group_pic);
        groupNameView = findViewById(R.id.profile_group_name);
        ListView members = findViewById(R.id.profile_members);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        members.setAdapter(adapter);

        groupNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText name = new EditText(ProfileScreen.this);
                name.setText(groupName);
                new AlertDialog.Builder(ProfileScreen.this).setTitle(R.string.group_subject).setView(name)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A blank or all-space name sends nothing; otherwise the trimmed
                                // name goes out as a subject change (type 6).
                                if (!name.getText().toString().trim().isEmpty())
                                    emitGroup(6, "groupName", name.getText().toString().trim());
                            }
                        }).setNegativeButton(android.R.string.cancel, null).show();
            }
        });
        groupPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any picker that returns a content URI for an image can answer; the answer
                // arrives in onActivityResult under PICK_IMAGE.
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
            }
        });
        members.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final String number = numbers.get(position);
                // Taps do nothing unless this user is an admin, and an admin tapping his own row
                // also gets nothing.
                if (!isAdmin() || number.equals(AppController.getInstance().userIdSession))
                    return;
                new AlertDialog.Builder(ProfileScreen.this).setItems(
                        new String[]{getString(R.string.group_make_admin), getString(R.string.group_remove)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog's first item gives which 0, sent as type 7 (make
                                // admin); the second gives 1, sent as type 4 (remove); e.g.
                                // tapping "Remove" for number B sends groupType 4 with memNum B.
                                emitGroup(which == 0 ? 7 : 4, "memNum", number);
                            }
                        }).show();
            }
        });
        findViewById(R.id.profile_add_member).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SelectMembersToAdd opens this screen anew once the member is added.
                Intent intent = new Intent(ProfileScreen.this, SelectMembersToAdd.class);
                // The current admin and member lists go along as they are in the saved group
                // record.
                intent.putExtra("adminList", admins());
                intent.putExtra("memberList", members());
                intent.putExtra("groupId", groupId);
                intent.putExtra("groupName", groupName);
                // createdBy is null when no group record was saved, since showGroup then uses an
                // empty NewGroupMember.
                intent.putExtra("createdBy", group.getCreatedBy());
                intent.putExtra("receiverNamechat", groupName);
                intent.putExtra("documentIdchat", documentId);
                intent.putExtra("Imagechat", image);
                intent.putExtra("Usernamechat", username);
                intent.putExtra("docId", docId);
                startActivity(intent);
                // This screen closes, so the copy opened afterwards is not stacked on top of an
                // outdated one.
                finish();
            }
        });
        findViewById(R.id.profile_exit_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending the leave request (type 8) does not close the screen; that happens when
                // the handler receives leaveGroup.
                AppController.getInstance().emitFrom(ServerEvents.group.value, "groupType", 8, "groupId", groupId);
            }
        });
        initializeCallback();
        // Draws from the local records at once, without waiting for any socket event.
        showGroup();
    }

    private void initializeCallback() {
        // Replies to this screen's requests and the other members' changes alike show the group
        // again; once this user has left, the screen closes.
        AppController.initSocketHandlerInstance(new SocketResponseHandler(this) {
            @Override
            public void execute(final String event, JSONObject data) throws JSONException {
                // showGroup and finish touch views and the activity, so both are posted to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (event.equals("leaveGroup"))
                            finish();
                        else
                            showGroup();
                    }
                });
            }
        });
    }

    /**
     * Name and picture from the group's chat, admins and members from the saved group record.
     */
    private void showGroup() {
        AppController app = AppController.getInstance();
        CouchDbController db = app.getDbController();
        Map<String, String> chat = db.getChatReceiverDetails(documentId);
        // Values are taken from the chat only when set; e.g. with no "name" the groupName from the
        // extras stays on screen.
        if (chat.get("name") != null)
            groupName = chat.get("name");
        if (chat.get("imageUrl") != null)
            image = chat.get("imageUrl");
        groupNameView.setText(groupName);
        Glide.with(this).load(image).into(groupPic);

        // The group record is found by group id in the group-chat document; its pojoClass map is
        // written to JSON and read back to turn it into a NewGroupMember.
        Map<String, Object> saved = db.GetSpecificGroupChat(app.getGroupChatDocId(), groupId);
        Gson gson = new Gson();
        group = saved == null ? new NewGroupMember() : gson.fromJson(gson.toJson(saved.get("pojoClass")), NewGroupMember.class);
        // Both lists are cleared together, so the row-to-number pairing starts over on every
        // redraw.
        numbers.clear();
        adapter.clear();
        for (String number : admins()) {
            numbers.add(number);
            adapter.add(getString(R.string.group_admin, name(number)));
        }
        for (String number : members()) {
            numbers.add(number);
            adapter.add(name(number));
        }
        // The add-member button is hidden for anyone not in the admin list.
        findViewById(R.id.profile_add_member).setVisibility(isAdmin() ? View.VISIBLE : View.GONE);
    }

    private ArrayList<String> admins() {
        return group.getAdmin() == null ? new ArrayList<String>() : group.getAdmin().getValues();
    }

    private ArrayList<String> members() {
        return group.getGroupMembers() == null ? new ArrayList<String>() : group.getGroupMembers().getValues();
    }

    private boolean isAdmin() {
        // A user who is only in the members list is not an admin.
        return admins().contains(AppController.getInstance().userIdSession);
    }

    private String name(String number) {
        // The user's own number shows as the group_you text; any other number is looked up by name
        // in the contacts document.
        if (number.equals(AppController.getInstance().userIdSession))
            return getString(R.string.group_you);
        AppController app = AppController.getInstance();
        return app.getDbController().getContactName(app.getContactsDocId(), number);
    }

    /**
     * A group request (6 subject, 2 picture, 7 make admin, 4 remove) with its one value.
     */
    private void emitGroup(int groupType, String key, String value) {
        // The value is sent under the given key next to groupType and groupId.
        AppController.getInstance().emitFrom(ServerEvents.group.value, "groupType", groupType, "groupId", groupId, key, value);
    }

    /**
     * The picked picture goes to the server; its URL becomes the group's picture.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null)
            return;
        // The whole picture is read into memory first; if reading fails the error is logged and
        // nothing is uploaded.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            Utilities.copy(getContentResolver().openInputStream(data.getData()), bytes);
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            return;
        }
        // The file name is the group id plus the current time in milliseconds; e.g. group "g1" at
        // 123 ms gives "g1123.jpg", sent as image/jpeg whatever the picked type.
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", groupId + System.currentTimeMillis() + ".jpg",
                RequestBody.create(MediaType.parse("image/jpeg"), bytes.toByteArray()));
        // enqueue returns at once, and one of the callbacks below runs when the upload ends.
        ServiceGenerator.createService(FileUploadService.class).upload(RequestBody.create(MultipartBody.FORM, "1"), part)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        LOGGER.error(t.getMessage(), t);
                    }

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            // Only a successful response is read; its "url" goes out as a picture
                            // change (type 2), and the new picture shows once the server's answer
                            // makes the handler redraw.
                            if (response.isSuccessful())
                                emitGroup(2, "profilePic", new JSONObject(response.body().string()).getString("url"));
                        } catch (JSONException | IOException e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                    }
                });
    }
}
