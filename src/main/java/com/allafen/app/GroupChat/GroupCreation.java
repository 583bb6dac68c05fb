/*
 * Turns the members picked on the previous screen and a typed name into a group-creation request,
 * then waits on the socket for the server's reply before leaving. The tap handler calls
 * createGroup, which reads the name field and the member list that onCreate took from the intent.
 * The socket handler registered in onCreate turns the reply's groupId, groupName and profilePic
 * into the extras ChatMessagesScreen is started with.
 */
package com.allafen.app.GroupChat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.allafen.app.R;
import com.allafen.app.SocketChat.AppController;
import com.allafen.app.SocketChat.ChatMessagesScreen;
import com.allafen.app.SocketChat.ServerEvents;
import com.allafen.app.SocketChat.SocketResponseHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Names the group whose members SelectPeopleForGroupChat picked (the uids under "mylist") and
 * creates it over the socket (group type 10). On the server's answer to the creator (type 1, err
 * 1, "responseCame") GroupListener has put the group in the chat list, and its chat opens.
 */
public class GroupCreation extends AppCompatActivity {

    /**
     * The picked uids, read once in onCreate and sent unchanged as groupMembers.
     */
    private ArrayList<String> members;
    private EditText groupName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_creation);
        members = getIntent().getStringArrayListExtra("mylist");
        groupName = findViewById(R.id.group_name);
        findViewById(R.id.group_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createGroup();
            }
        });
        // Every socket event reaches this handler, and all but responseCame return at once, so
        // other traffic while the screen waits changes nothing.
        AppController.initSocketHandlerInstance(new SocketResponseHandler(this) {
            @Override
            public void execute(String event, JSONObject data) throws JSONException {
                if (!event.equals("responseCame"))
                    return;
                // The extras come from the reply rather than the typed name, so the chat opens
                // with what the server stored; documentId is looked up in the local chat list by
                // the new groupId.
                final Intent intent = new Intent(GroupCreation.this, ChatMessagesScreen.class);
                intent.putExtra("receiverUid", data.getString("groupId"));
                intent.putExtra("receiverName", data.getString("groupName"));
                intent.putExtra("documentId", AppController.getInstance().findDocumentIdOfReceiver(data.getString("groupId")));
                intent.putExtra("Username", data.getString("groupName"));
                intent.putExtra("Image", data.getString("profilePic"));
                intent.putExtra("type", 1);
                // startActivity and finish are posted with runOnUiThread so they run on the main
                // thread whatever thread calls execute; finish drops this screen, so Back from the
                // new chat skips it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(intent);
                        finish();
                    }
                });
            }
        });
    }

    private void createGroup() {
        // The name is trimmed first, so "   " becomes "" and gets the toast instead of a request.
        String name = groupName.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(this, R.string.group_name_needed, Toast.LENGTH_SHORT).show();
            return;
        }
        // The reply does not come back from this call but through the handler set in onCreate.
        AppController.getInstance().emitFrom(ServerEvents.group.value, "groupType", 10, "groupName", name,
                "groupMembers", new JSONArray(members));
    }
}
