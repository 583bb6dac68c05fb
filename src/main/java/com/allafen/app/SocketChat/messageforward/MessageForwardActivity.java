/*
 * Shows the message-forward screen with an up button in the action bar. Pressing up closes the
 * screen, and other menu items go to the default handling.
 */
package com.allafen.app.SocketChat.messageforward;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.allafen.app.R;

public class MessageForwardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_forward);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Forward message to...");


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Returning true marks the up press as handled.
        return true;
    }
}
