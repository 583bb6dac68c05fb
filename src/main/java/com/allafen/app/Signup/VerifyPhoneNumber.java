/*
 * Collects a phone number and dialing code, confirms them with the user, posts a login request,
 * and on success hands the composed number to SmsVerification. onCreate prefills the dialing code
 * from the network country through getCountryDialCode and picks the matching country name from two
 * parallel resource arrays. onClick routes taps: the country views open ChooseCountry, whose
 * result onActivityResult writes back into both fields; the terms icon toggles
 * termsAndConditionsAccepted; OK runs showAlertDialog. Only after that validation and the user's
 * confirmation does makeStringReq queue the POST. Its listener stores the parsed response in
 * SessionManager and, on error number "0", moves on and finishes this screen.
 */
package com.allafen.app.Signup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.allafen.app.R;
import com.allafen.app.SocketChat.AppController;
import com.allafen.app.Utilities.Logger;
import com.allafen.app.Utilities.SessionManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class VerifyPhoneNumber extends Activity implements View.OnClickListener
{
    private static final Logger LOGGER = Logger.getLogger(VerifyPhoneNumber.class);
    /**
     * Used only as the tag for the VolleyLog line in the error listener.
     */
    protected static final String TAG = "ActionBarActivity";
    /**
     * Passed to startActivityForResult for ChooseCountry; onActivityResult reads the returned
     * extras only when this code comes back.
     */
    private final int countryRequestCode = 2;
    /**
     * Static, so shared by every instance; assigned in onCreate from the phone field's text at
     * that moment, before the user has typed.
     */
    public static String message;
    public EditText phoneNumber;
    public EditText countryCode;
    /**
     * Non-cancelable spinner shown while the login request is in flight; the show and hide helpers
     * check isShowing first.
     */
    private ProgressDialog pDialog;
    private Button okButton;
    private TextView choseCountry;
    private SessionManager mSessionmanager;
    private TextView tvTermsAndConditions;
    private ImageView ivTermsAndConditions;
    /**
     * Tag under which the login request is added to the AppController queue.
     */
    private String tag_string_req = "string_req";
    /**
     * Replaced by the Gson parse of each login response.
     */
    private LoginModel loginModel = null;
    /**
     * Starts true, so the terms are treated as accepted until the icon is tapped; showAlertDialog
     * refuses to send while it is false.
     */
    private boolean termsAndConditionsAccepted = true;

    /**
     * Only defers to the superclass; Android calls this just for configuration changes the
     * activity is declared to handle itself.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Do nothing here
        super.onConfigurationChanged(newConfig);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verify_phone_number);

        // setting title
        this.setTitle(this.getResources().getString(R.string.Verify_phone_number));

        // Getting session manager instance
        mSessionmanager = SessionManager.getInstance(VerifyPhoneNumber.this);


        choseCountry = (TextView) findViewById(R.id.selectCountry);
        choseCountry.setOnClickListener(this);
        okButton = (Button) findViewById(R.id.okButton);
        okButton.setOnClickListener(this);
        phoneNumber = (EditText) findViewById(R.id.phoneNumber);
        countryCode = (EditText) findViewById(R.id.countryCode);

        // Status bar coloring needs API 21; older releases keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // let the window draw the system bar backgrounds:
            Window window = this.getWindow();
            // setStatusBarColor only takes effect when the window draws the system bar
            // backgrounds.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor( this.getResources().getColor(R.color.Statusbar));
     }

        tvTermsAndConditions = (TextView) findViewById(R.id.tvTermsAndConditions);
        tvTermsAndConditions.setOnClickListener(this);
        ivTermsAndConditions = (ImageView) findViewById(R.id.ivTermsAndConditions);
        ivTermsAndConditions.setOnClickListener(this);

        message = phoneNumber.getText().toString();

        // Progress dialog
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(this.getResources().getString(R.string.Loading_mgs)+"...");
        // Back cannot dismiss it, so only hideProgressDialog closes it once the request ends.
        pDialog.setCancelable(false);

        // Null when the network ISO matches no DialingCountryCode entry; setText(null) then shows
        // an empty field and the loop below finds no match.
        String ccode=getCountryDialCode();

        countryCode.setText(ccode);

        String[] country = getResources().getStringArray(R.array.country_list);

        String[] code=getResources().getStringArray(R.array.country_code);
        // country_list and country_code are parallel: entry i of one names the country whose code
        // is entry i of the other, so code must be at least as long. The loop does not break, so
        // if two countries share a code, say at indexes 3 and 7, country[7] is shown.
        for(int i=0;i<country.length;i++)
        {
            if(code[i].equals(ccode)
                        )
            {
                choseCountry.setText(country[i]);
            }
        }



    }
/**
 * Looks up the dialing code for the country ISO code of the current network.
 * Returns null when no entry matches.
 */

    public String getCountryDialCode(){

        String contryId = null;
        String contryDialCode = null;

        TelephonyManager telephonyMngr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // Uses the registered network's ISO, upper-cased to match the second field of each entry.
        contryId = telephonyMngr.getNetworkCountryIso().toUpperCase();

        String[] arrContryCode=this.getResources().getStringArray(R.array.DialingCountryCode);
        for(int i=0; i<arrContryCode.length; i++){
            // Each entry is split on the comma as dial code then ISO; for an entry split into "44"
            // and "GB", a network ISO of GB returns "44". Every entry needs a comma or arrDial[1]
            // throws.
            String[] arrDial = arrContryCode[i].split(",");
            if(arrDial[1].trim().equals(contryId.trim())){
                contryDialCode = arrDial[0];
                // First matching entry wins.
                break;
            }
        }

        return contryDialCode;
    }
    /**
     * Dispatches by view id with independent ifs; all three country ids open ChooseCountry with
     * the same request code, so onActivityResult treats them alike.
     */
    @Override
    public void onClick(View v) {


        if (v.getId() == R.id.selectCountry)
        {
            Intent intent = new Intent(this, ChooseCountry.class);
            startActivityForResult(intent, countryRequestCode);
        }

        if (v.getId() == R.id.selectCountryLine)
        {
            Intent intent = new Intent(this, ChooseCountry.class);
            startActivityForResult(intent, countryRequestCode);
        }

        if (v.getId() == R.id.countryDropDownMain)
        {
            Intent intent = new Intent(this, ChooseCountry.class);
            startActivityForResult(intent, countryRequestCode);
        }

        if (v.getId() == R.id.okButton)
        {
            InputMethodManager inputMethodManager = (InputMethodManager)  this.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Uses the focused view's window token, so some view must hold focus when OK is
            // tapped.
            inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);

            showAlertDialog();

        }
        if (v.getId() == R.id.tvTermsAndConditions)
        {
            // Opens the policy page in whichever app handles ACTION_VIEW for it.
            Uri uri = Uri.parse("http://www.terms-host.example/allafen_policy.html");
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        }
        if (v.getId() == R.id.ivTermsAndConditions)
        {
            // Flips the acceptance flag and swaps the check-mark icon to match it.
            if(termsAndConditionsAccepted)
            {
                termsAndConditionsAccepted = false;
                ivTermsAndConditions.setImageDrawable(getResources().getDrawable(R.mipmap.verifyi_phone_number_check_mark_icon_off));

            }
            else
            {
                termsAndConditionsAccepted = true;
                ivTermsAndConditions.setImageDrawable(getResources().getDrawable(R.mipmap.verifyi_phone_number_check_mark_icon_on));

            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves both fields unchanged and data is not read.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        if (requestCode == countryRequestCode) {
            // MESSAGE carries the country name and CODE its dialing code.
            String country = data.getStringExtra("MESSAGE");
            String code = data.getStringExtra("CODE");
            choseCountry.setText(country);
            countryCode.setText(code);
        }

    }

    private void showProgressDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideProgressDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
    /**
     * Shows the spinner, then queues a POST whose body Volley builds through getParams when it
     * sends, so the fields are read at send time, not at call time.
     */
    public void makeStringReq() {
        showProgressDialog();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                "http://203.0.113.10:9000/api/Login", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                if (loginModel == null)
                {
                    loginModel = new LoginModel();
                }
                // Success return here
                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson = gsonBuilder.create();

                // Gson maps the JSON body onto LoginModel; every later step reads this freshly
                // parsed object.
                loginModel = gson.fromJson(response, LoginModel.class);

                // Profile picture and status are stored before the error number is checked, so a
                // failed login still updates them.
                if (loginModel.getProfilePic() != null) {
                    mSessionmanager.setUserProfilePic(loginModel.getProfilePic());
                }

                // Set status and decode it from BASE 64

                if (loginModel.getStatus() != null) {
                    LOGGER.debug("Login Status base64 status = " + loginModel.getStatus());
                    // Status arrives Base64 encoded and is decoded with the platform default
                    // charset before storing.
                    mSessionmanager.setCurrentUserStatus(new String(Base64.decode(loginModel.getStatus(), Base64.DEFAULT)));
                }

                LOGGER.debug( loginModel.getErrNum());
                // "0" is the success case; getErrNum must not return null here.
                if (loginModel.getErrNum().equals("0")) {
                    hideProgressDialog();
                    mSessionmanager.setLoggedIn(true);
                    String number = phoneNumber.getText().toString().trim();
                    // Drops one leading zero, the same way getParams does, so the stored number
                    // matches the posted one: code 44 and input 0123 give 123 and then +44123. The
                    // non-empty trimmed text that showAlertDialog requires keeps charAt(0) in
                    // range.
                    if (number.charAt(0) == '0') {
                        number = number.substring(1);
                    } else if (number.charAt(0) == '\0') {
                        number = number.substring(1);
                    }


                    String msisdn = "+" + countryCode.getText().toString().trim() + number;
                    mSessionmanager.setPhoneNumberOfCurrentUser(msisdn);

                    // With no name, the status is reset to the initialStatus string; otherwise the
                    // Base64 name is decoded and saved.
                    if (loginModel.getName() == null || loginModel.getName().isEmpty())
                    {
                        mSessionmanager.setCurrentUserStatus(VerifyPhoneNumber.this.getResources().getString(R.string.initialStatus));
                    }
                    else {
                        mSessionmanager.setNameOfCurrentUser(new String(Base64.decode(loginModel.getName(), Base64.DEFAULT)));
                    }
                    // The app-wide controller gets the same msisdn that was just stored in the
                    // session.
                    AppController.getInstance().userIdSession=msisdn;
                    // SmsVerification receives the full msisdn, the "+code" prefix and the number
                    // without its leading zero; finish() takes this screen off the back stack.
                    Intent intent = new Intent(VerifyPhoneNumber.this, SmsVerification.class);
                    intent.putExtra("msisdn", msisdn);
                    intent.putExtra("code", "+" + countryCode.getText().toString().trim());
                    intent.putExtra("Phone", number);
                    startActivity(intent);
                    finish();
                } else {
                    Log.i("Login Status","loginModel.getErrNum().equals  == 0");

                    hideProgressDialog();
                    // A non-zero error number shows the same network-error dialog as a transport
                    // failure.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                            VerifyPhoneNumber.this);
                    alertDialog.setTitle(VerifyPhoneNumber.this.getResources().getString(R.string.LoginError));
                    alertDialog.setMessage(VerifyPhoneNumber.this.getResources().getString(R.string.networkerror));
                    alertDialog.setNegativeButton(VerifyPhoneNumber.this.getResources().getString(R.string.positivebutton),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
                // Runs after either branch; the isShowing check makes it a no-op when the dialog
                // is already hidden.
                hideProgressDialog();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                hideProgressDialog();

                // alert box here showing error, we can log here.
                // no point in moving forward if request fails
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                        VerifyPhoneNumber.this);

                // Setting Dialog Title
                alertDialog.setTitle(VerifyPhoneNumber.this.getResources().getString(R.string.LoginError));

                // Setting Dialog Message
                alertDialog.setMessage(VerifyPhoneNumber.this.getResources().getString(R.string.networkerror));

                // Setting Negative Button
                alertDialog.setNegativeButton(VerifyPhoneNumber.this.getResources().getString(R.string.positivebutton),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                // Showing Alert Message
                alertDialog.show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                String cCode = countryCode.getText().toString().trim();
                String number = phoneNumber.getText().toString().trim();
                if (number.charAt(0) == '0') {
                    number = number.substring(1);
                } else if (number.charAt(0) == '\0') {
                    number = number.substring(1);
                }
                // Same "+" + code + number form that the success listener stores.
                params.put("msisdn", "+" + cCode + number);

                // Per-device identifier from secure settings, sent as DeviceId.
                String android_id = Settings.Secure.getString(
                        VerifyPhoneNumber.this.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                params.put("DeviceId", android_id);

                params.put("manufacturer", Build.MANUFACTURER);
                params.put("Version", Build.VERSION.RELEASE);
                params.put("OS", "android");
                // appVersion is a fixed literal, not read from the package info.
                params.put("appVersion", String.valueOf(17));
                params.put("PhNumber", number);
                params.put("CountryCode", "+" + cCode);
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                // Formatted in GMT so the timestamp does not depend on the device's time zone.
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                String currentDateandTime = sdf.format(new Date());

                params.put("DateTime", currentDateandTime);
                return params;
            }

        };

        // Adding to the shared queue starts the request; the listeners above run when it
        // completes.
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Validates the inputs, then asks for confirmation; only the positive button leads to
     * makeStringReq.
     */
    private void showAlertDialog()
    {
        // The phone text is trimmed before the length check, the country code text is not; an
        // empty field shows the alert and stops.
        if( phoneNumber.getText().toString().trim().length() < 1 || countryCode.getText().length() < 1)
        {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(VerifyPhoneNumber.this);
            alertDialog.setMessage("Enter valid number");

            // Setting Negative "NO" Button
            alertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Showing Alert Message
            alertDialog.show();
            return;
        }
        // Blocks the request while the terms icon is in its off state.
        if( !termsAndConditionsAccepted )
        {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(VerifyPhoneNumber.this);
            alertDialog.setMessage("Please Accept Terms and Conditions");

            // Setting Negative "NO" Button
            alertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Showing Alert Message
            alertDialog.show();
            return;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(VerifyPhoneNumber.this);
        String cCode = countryCode.getText().toString();
        // Built from the untrimmed text, so the shown number can differ from the one sent: code 44
        // and input 0123 show "+44 0123", while +44123 is posted.
        String confirmMessage = this.getResources().getString(R.string.We_will_be_verifying_the_phone_number) + " +" + cCode +" "
                + phoneNumber.getText().toString() + " " + this.getResources().getString(R.string.Is_this_OK_or_would_you_like_to_edit_the_number);
        alertDialog.setMessage(confirmMessage);

        // Setting Negative "NO" Button
        alertDialog.setNegativeButton(this.getString(R.string.Edit),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton(this.getString(R.string.Ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Edit only closes the dialog so the fields stay editable; OK closes it
                        // and then sends.
                        makeStringReq();
                    }
                });
        // Showing Alert Message
        alertDialog.show();


    }
}
