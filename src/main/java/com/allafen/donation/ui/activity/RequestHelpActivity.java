/*
 * Collects a help request from the user. The read-only application number is 1234 plus the count
 * of RequestHelp records already saved in the local database. The user can pick up to three
 * gallery images, but these are only displayed and never sent. Submitting posts the four text
 * fields as JSON. When the reply's "results" is "OK", a RequestHelp record is saved locally, which
 * raises the number generated on the next resume. The options menu can close the screen or open
 * TestActivity.
 */
package com.allafen.donation.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.allafen.app.R;
import com.allafen.app.SocketChat.AppController;
import com.allafen.donation.db.DatabaseManager;
import com.allafen.donation.model.RequestHelp;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestHelpActivity extends AppCompatActivity {

    private EditText mFullname, mNationality, mIcNumber, mApplicationNo;
    private ImageView mPhoto1, mPhoto2, mPhoto3;
    private Button btnRegister;
    private Context context;
    private ProgressDialog progressDialog;
    /**
     * These request codes decide which ImageView receives a picked image in onActivityResult.
     */
    private static int RESULT_LOAD_IMAGE_1 = 1, RESULT_LOAD_IMAGE_2 = 2, RESULT_LOAD_IMAGE_3 = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The database must be initialised here before onResume calls
        // DatabaseManager.getInstance().
        DatabaseManager.init(this);
        // No Toolbar is set in this class, so this uses the action bar supplied by the activity's
        // theme.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.request_help));
        setContentView(R.layout.activity_register);
        context = this;

        mFullname = (EditText) findViewById(R.id.fullname);
        mNationality = (EditText) findViewById(R.id.nationality);
        mIcNumber = (EditText) findViewById(R.id.ic_number);
        mApplicationNo = (EditText) findViewById(R.id.application_number);

        mPhoto1 = (ImageView) findViewById(R.id.photo1);
        mPhoto2 = (ImageView) findViewById(R.id.photo2);
        mPhoto3 = (ImageView) findViewById(R.id.photo3);
        btnRegister = (Button) findViewById(R.id.register);

    }

    @Override
    protected void onResume() {
        super.onResume();
        //Generate Application no
        int size = DatabaseManager.getInstance().getAllRequestHelp().size();
        Log.d("RegistertActivity","size :: " +size);
        int appNo = 1234 + size;
        mApplicationNo.setText(appNo +"");
        // The field is disabled so the user cannot edit it. Its text is later parsed with
        // Integer.parseInt when the record is saved.
        mApplicationNo.setEnabled(false);

        mFullname.setFocusable(true);

        // Listeners are reassigned on every resume. Each setOnClickListener call replaces the
        // previous listener, so handlers do not pile up.
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Requesting help..");
                progressDialog.show();
                // The field values are sent as typed, with no checks, so empty fields go out as
                // empty strings.
                Map<String, Object> params = new HashMap<>();
                params.put("applicationNo", mApplicationNo.getText().toString());
                params.put("fullname", mFullname.getText().toString());
                params.put("nationality",mNationality.getText().toString());
                params.put("icNumber", mIcNumber.getText().toString());
                makeRequest(params);
            }
        });

        mPhoto1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                // The extra has no effect on routing. The result is matched by the request code
                // passed to startActivityForResult.
                i.putExtra("photo", 1);
                startActivityForResult(i, RESULT_LOAD_IMAGE_1);
            }
        });

        mPhoto2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                i.putExtra("photo", 2);
                startActivityForResult(i, RESULT_LOAD_IMAGE_2);
            }
        });

        mPhoto3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                i.putExtra("photo", 3);
                startActivityForResult(i, RESULT_LOAD_IMAGE_3);
            }
        });

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // data is null when the picker is cancelled. Each branch below also requires RESULT_OK and
        // a matching request code, so at most one image view is updated.
        Uri selectedImage = data != null ? data.getData() : null;

        if (requestCode == RESULT_LOAD_IMAGE_1 && resultCode == RESULT_OK && null != data) {

            // Only the view shows the image. The URI is not kept or included in the request.
            mPhoto1.setImageURI(selectedImage);
        }

        if (requestCode == RESULT_LOAD_IMAGE_2 && resultCode == RESULT_OK && null != data) {

            mPhoto2.setImageURI(selectedImage);
        }

        if (requestCode == RESULT_LOAD_IMAGE_3 && resultCode == RESULT_OK && null != data) {

            mPhoto3.setImageURI(selectedImage);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes the screen, and the generate item opens TestActivity. The method
        // returns true for every item, handled or not.
        if (android.R.id.home == item.getItemId()) {
            finish();
        }

        if (R.id.action_generate == item.getItemId()) {
            startActivity(new Intent(RequestHelpActivity.this, TestActivity.class));
        }

        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.generate_menu, menu);
        return true;
    }

    /**
     * This is a POST, since the body is non-null. The reply is expected to carry "message" and
     * "results" keys.
     */
    private void makeRequest(Map<String, Object> params) {
        String url = "http://203.0.113.11:9000/api/allafen/donation/reguestHelp";

        JSONObject paramObj = new JSONObject(params);
        Log.d("DevUser", paramObj.toString());

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, paramObj, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d("Response", response.toString());
                progressDialog.dismiss();
                try {
                    // Both keys are required. If either is missing, JSONException is thrown, so
                    // nothing is saved and the exception text is shown instead.
                    String msg = response.getString("message");
                    String responseCode = response.getString("results");
                    // Only a results value of exactly "OK" saves the record. Any other value just
                    // shows the server message.
                    if ("OK".equals(responseCode)) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(System.currentTimeMillis());

                        RequestHelp requestHelp = new RequestHelp();
                        // The saved values are read from the fields when the reply arrives, not
                        // from the map that was sent. Any edits made while the request was in
                        // flight are what get stored.
                        requestHelp.setApplicationNo(Integer.parseInt(mApplicationNo.getText().toString()));
                        requestHelp.setFullname(mFullname.getText().toString());
                        requestHelp.setIcNumber(mIcNumber.getText().toString());
                        requestHelp.setNationality(mNationality.getText().toString());
                        requestHelp.setDateRequest(cal.getTime());
                        // Saving increases the count that onResume adds to 1234, so the next
                        // generated number goes up by one.
                        DatabaseManager.getInstance().saveRequestHelp(requestHelp);


                    }
                    Toast.makeText(RequestHelpActivity.this, msg, Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    Toast.makeText(RequestHelpActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(RequestHelpActivity.this, "Server is not responding", Toast.LENGTH_SHORT).show();
            }

        });
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }
}
