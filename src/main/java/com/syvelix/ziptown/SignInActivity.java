/*
 * Runs the sign-in screen. The user signs in with email and password or through Facebook, and each
 * call to the backend runs in a SignInAsync task that posts a JSON body of the form {"data":
 * {...}} through ConnectionClass. A successful login stores the returned user id and access token
 * in PreferenceStorage, then starts a "userrequeststatus" call. That reply may start
 * "requestdetailsforcustomer" or "changerequestpaymentstatus", and the flow ends by opening Home,
 * the active request, RateDriver, social registration or a PayTM payment. The fields strEmail,
 * fname, request_id, go_payment, user_msg and progressDialog are shared by the listeners and by
 * these chained tasks, so the status call must run before the details call.
 */
package com.syvelix.ziptown;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationListener;
import com.syvelix.ziptown.classes.ConnectionClass;
import com.syvelix.ziptown.classes.GPSClass;
import com.syvelix.ziptown.classes.GPSDialog;
import com.syvelix.ziptown.classes.PayTMIntegration;
import com.syvelix.ziptown.services.RegistrationIntentService;
import com.syvelix.ziptown.utils.PreferenceStorage;
import com.syvelix.ziptown.utils.Utils;

import java.net.HttpURLConnection;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Both interface callbacks below are bodies that only log or do nothing; the real work is driven
 * by the click listeners, the Facebook callback and SignInAsync.
 */
public class SignInActivity extends Activity implements LocationListener, GPSClass.GoogleAPIConnected {
    private static final String TAG = "SignInActivity";
    private EditText edtEmail, edtPassword;
    Button btn;
    /**
     * strEmail is set by signInMethod from the form or by the Facebook graph callback; strPassword
     * is only ever set from the form.
     */
    private String strEmail, strPassword;
    private CallbackManager callbackManager;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * One dialog is shared by the Facebook flow and every SignInAsync; onPause sets it to null, so
     * every use checks for null first.
     */
    ProgressDialog progressDialog;
    public boolean serviceforgotPassword = false;
    /**
     * Request code passed to the Play Services error dialog; no result for it is handled in
     * onActivityResult.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Static, so the values are shared across instances and sent unchanged with "emaillogin"; they
     * stay 0.0 unless something assigns them.
     */
    public static double myLocationLatitude, myLocationLongitude;
    private LocationManager mgr;
    /**
     * Filled in by the Facebook callback and by the "userrequeststatus" reply, then read by later
     * SignInAsync tasks that build requests or choose a screen.
     */
    String phoneString = "", request_id = "", fname = "", lname = "", email = "", phoneno = "", profile_url = "", socialmediaId = "";
    ScrollView scrollview;
    /**
     * user_msg keeps this default until a "userrequeststatus" reply replaces it, and becomes the
     * "alert" extra in navigateRequestScreen; go_payment is set only in the cancelled-unpaid
     * branch where the server sends "No".
     */
    String user_msg = "Your driver is on the way.", go_payment = "";

    @Override  protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_in);
        Button signIn = (Button) findViewById(R.id.sign_in);
        Button connectFb = (Button) findViewById(R.id.connect_facebook);
        Button forgotPassword = (Button) findViewById(R.id.forgot_password);
        edtEmail = (EditText) findViewById(R.id.email);
        edtPassword = (EditText) findViewById(R.id.password);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        scrollview = (ScrollView) findViewById(R.id.signin_scroll);
        // Stores the device token first, so that the "emaillogin" and "socialmediasignup" bodies
        // can read it through getDeviceToken.
        PreferenceStorage.setDeviceToken(SignInActivity.this);
        // The SDK must be initialised before the CallbackManager is created and before the
        // LoginManager callback is registered below.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        // Only logs the sentTokenToServer preference; onResume registers this receiver and onPause
        // unregisters it.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                boolean sentToken = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sentTokenToServer", false);
                if (sentToken) {
                    Log.i(TAG, "SentToken:" + sentToken);
                } else {
                    Log.i(TAG, "SentToken:" + sentToken);
                }
            }
        };
        // The registration service starts only when Play Services report success; otherwise
        // checkPlayServices has already shown a dialog or finished the activity.
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        // Results reach this callback only because onActivityResult forwards them to
        // callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override public void onSuccess(LoginResult loginResult) {
                Log.d("Success", "Login");
                Log.e("LoginFacebook", "User ID: " + loginResult.getAccessToken().getUserId() + ":" + loginResult.getRecentlyGrantedPermissions());
                // The user id is saved before the graph request starts, so that profile_url on the
                // lines after it can be built from the id.
                socialmediaId = loginResult.getAccessToken().getUserId();
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override public void onCompleted(JSONObject object, GraphResponse response) {
                        Log.v("LoginActivity", response.toString() + ":" + response.toString());

                        try {
                            JSONObject json = response.getJSONObject();

                            // The email is present only if the user granted it; without it
                            // strEmail keeps its earlier value from any form sign-in.
                            if (json.has("email")) {
                                Log.v("LoginActivity", "..." + json + ":" + json.getString("email"));
                                email = json.getString("email");
                                strEmail = email;
                            }
                            // With no current Profile the names are blanked so the full "name"
                            // field takes their place; for example, name "Ann Lee" gives fname
                            // "Ann Lee" and lname "".
                            if (Profile.getCurrentProfile() == null) {
                                fname = "";
                                lname = "";
                            }
                            if (fname.trim().length() == 0 && lname.trim().length() == 0 && json.has("name")) {
                                fname = json.getString("name");
                            }
                            // Dismisses the dialog that the Facebook button showed;
                            // SignInAsync.onPreExecute shows it again for the signup call.
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            if (Utils.isNetworkAvailable(SignInActivity.this)) {
                                Log.e("calling", "SOCIAL");
                                new SignInAsync(SignInActivity.this, "socialmediasignup").execute("https://api.service.example/APIB", "socialmediasignup");
                            } else {
                                Utils.shoErrorDialogue(SignInActivity.this, getResources().getString(R.string.network_connection), "1"); }
                        } catch (Exception e) { e.printStackTrace();
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            shoErrorDialogue(SignInActivity.this, getResources().getString(R.string.request_failed));
                        }
                    }
                });
                Bundle parameters = new Bundle();
                // Fields the me-request asks for; only "email" and "name" are read in the
                // callback.
                parameters.putString("fields", "id,name,email,gender, birthday");
                request.setParameters(parameters);
                request.executeAsync();
                // Runs right after the request is queued and before its callback, giving the split
                // first and last names when a Profile exists.
                if (Profile.getCurrentProfile() != null) {
                    Log.e("Login", "..." + Profile.getCurrentProfile().getFirstName());
                    fname = Profile.getCurrentProfile().getFirstName();
                    lname = Profile.getCurrentProfile().getLastName();
                }

                profile_url = "https://www.facebook.com/"+socialmediaId;




            }

            @Override public void onCancel() { }

            // Dismisses the dialog and shows the error. An authorization error while a token is
            // still held logs out and retries login with the same three permissions, or only
            // toasts when there is no network.
            @Override public void onError(FacebookException error) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(SignInActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                if (error instanceof FacebookAuthorizationException) {
                    if (AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut();
                        if (Utils.isNetworkAvailable(SignInActivity.this)) {
                            LoginManager.getInstance().logInWithReadPermissions(SignInActivity.this, Arrays.asList("public_profile", "user_friends", "email"));
                        } else {
                            Toast.makeText(SignInActivity.this, getResources().getString(R.string.network_connection), Toast.LENGTH_LONG).show();
                        }
                    }
                }

            }
        });


        // Returns false so the touch is not consumed and the field still gets focus and the
        // cursor.
        edtPassword.setOnTouchListener(new View.OnTouchListener() {
                    @Override public boolean onTouch(View v, MotionEvent e) {
                        scrollFocusDown(scrollview, false);
                        return false;
                    }
                }
        );

        edtEmail.setOnTouchListener(new View.OnTouchListener() {
                    @Override public boolean onTouch(View v, MotionEvent e) {
                        scrollFocusDown(scrollview, true);
                        return false;
                    }
                }
        );

        // Opens ForgotPassword with a slide animation; this activity stays on the back stack.
        forgotPassword.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        Intent intent = new Intent(SignInActivity.this, ForgotPassword.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);

                    }
                }
        );


        signIn.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        signInMethod();
                    }
                }
        );


        // A hardware Enter key-down or the IME Done action both submit; returning false leaves the
        // event for default handling.
        edtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                            signInMethod();
                        }
                        return false;
                    }
                }
        );

        // The dialog shown here is dismissed by the graph callback or by onError once the login
        // result arrives.
        connectFb.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (Utils.isNetworkAvailable(SignInActivity.this)) {
                    if (progressDialog != null && !progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                    LoginManager.getInstance().logInWithReadPermissions(SignInActivity.this, Arrays.asList("public_profile", "user_friends", "email"));
                } else  {
                    Toast.makeText(SignInActivity.this, getResources().getString(R.string.network_connection), Toast.LENGTH_LONG).show();
                }
            }
        });
        // A caller that passes user_status=true skips the form and checks the request status at
        // once, using the user id and token already stored.
        if (getIntent().getBooleanExtra("user_status", false)) new SignInAsync(SignInActivity.this, "userrequeststatus").execute("https://api.service.example/APIB");
    }


    /**
     * Scrolls to the bottom 500 ms after the touch; the Handler is created on the UI thread, so
     * the scroll runs there too.
     */
    private void scrollFocusDown(final ScrollView scrollView, boolean isEmailTouched) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
                    public void run() {
                        scrollView.scrollTo(0, scrollView.getBottom());
                    }
                }, 500);
    }


    /**
     * Both inputs are trimmed, so blank-only input counts as empty. Both filled but a bad email
     * gives enter_valid_email; with both empty the email check comes first, so the user sees
     * enter_email.
     */
    private void signInMethod() {
        strEmail = edtEmail.getText().toString().trim();
        strPassword = edtPassword.getText().toString().trim();

        if ((!strEmail.equalsIgnoreCase("")) && (!strPassword.equalsIgnoreCase(""))) {
            if (Utils.isValidEmail(strEmail)) {
                if (Utils.isNetworkAvailable(SignInActivity.this)) {
                    // The task reads strEmail and strPassword from the fields at run time, not
                    // from arguments.
                    new SignInAsync(SignInActivity.this, "emaillogin").execute("https://api.service.example/APIB");
                } else {
                    Utils.shoErrorDialogue(SignInActivity.this, getResources().getString(R.string.network_connection), "1");
                }
            } else {
                Toast.makeText(SignInActivity.this, getResources().getString(R.string.enter_valid_email), Toast.LENGTH_LONG).show();
            }
        } else if (strEmail.equalsIgnoreCase("")) {
            Toast.makeText(SignInActivity.this, getResources().getString(R.string.enter_email), Toast.LENGTH_LONG).show();
        }
        else if (strPassword.equalsIgnoreCase("")) {
            Toast.makeText(SignInActivity.this, getResources().getString(R.string.enter_password), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(SignInActivity.this, getResources().getString(R.string.enter_email_password), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * One task type serves five services, chosen by URLMethod. onPostExecute may start another
     * SignInAsync, which makes the chain emaillogin or socialmediasignup, then userrequeststatus,
     * then requestdetailsforcustomer or changerequestpaymentstatus.
     */
    class SignInAsync extends AsyncTask<String, String, String> {
        Context context;
        String URLMethod;

        public SignInAsync(Context mcontext, String method) {
            context = mcontext;
            URLMethod = method;
        }

        /**
         * Shows the shared dialog if it exists; if onPause has nulled it, a new one is created
         * that is indeterminate and cannot be cancelled.
         */
        @Override protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                Log.e("calling", "not null");
                Log.e("calling", "not null " + progressDialog.isShowing());
                if (!progressDialog.isShowing()) {
                    Log.e("calling", "Showing");
                    progressDialog.show();
                }
            } else {
                progressDialog = ProgressDialog.show(SignInActivity.this, "", getResources().getString(R.string.please_wait), true, false);
            }
        }

        /**
         * Builds the "data" object for the chosen service and posts it through ConnectionClass on
         * a background thread; the endpoint comes from ConnectionClass, since createConnection
         * takes no address.
         */
        @Override protected String doInBackground(String... params) {
            String output = null;
            try {

                JSONObject json_data = new JSONObject();
                JSONObject json_input = new JSONObject();

                if (URLMethod.equalsIgnoreCase("emaillogin")) {
                    // Sends the UTF-8 bytes Base64-encoded with Base64.DEFAULT, which adds a
                    // trailing newline; for example "abc" is sent as "YWJj\n".
                    String base64_password = Base64.encodeToString(strPassword.getBytes("UTF-8"), Base64.DEFAULT);
                    json_input.put("service", "emaillogin");
                    json_input.put("device_token", PreferenceStorage.getDeviceToken(SignInActivity.this));
                    json_input.put("device_type", "Android");
                    json_input.put("email_id", strEmail);
                    json_input.put("password", base64_password);
                    json_input.put("latitude", myLocationLatitude);
                    json_input.put("longitude", myLocationLongitude);
                    json_data.put("data", json_input);
                }

                // Uses the names, profile URL and Facebook id that the login callback stored in
                // fields before it started this task.
                if (URLMethod.equalsIgnoreCase("socialmediasignup")) {
                    json_input.put("service", "socialmediasignup");
                    json_input.put("device_token", PreferenceStorage.getDeviceToken(SignInActivity.this));
                    json_input.put("device_type", "Android");
                    json_input.put("email_id", strEmail);
                    json_input.put("first_name", fname);
                    json_input.put("last_name", lname);
                    json_input.put("social_media_profile_url", profile_url);
                    json_input.put("social_media_type", "Facebook");
                    json_input.put("social_media_id", socialmediaId);
                    json_data.put("data", json_input);
                }
                // Needs the user id and token saved by an earlier login; the app versionCode is
                // sent too, and a lookup failure falls into the outer catch, which leaves output
                // null.
                if (URLMethod.equalsIgnoreCase("userrequeststatus")) {
                    json_input.put("service", "userrequeststatus");
                    json_input.put("user_id", PreferenceStorage.getUserId(context));
                    json_input.put("access_token", PreferenceStorage.getAccessToken(context));
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    int versionCode = pInfo.versionCode;
                    json_input.put("app_version", versionCode);

                    json_data.put("data", json_input);
                }
                // request_id here is the field set by the previous "userrequeststatus" reply, so
                // this call must follow that one.
                if (URLMethod.equalsIgnoreCase("requestdetailsforcustomer")) {
                    json_input.put("service", "requestdetailsforcustomer");
                    json_input.put("access_token", PreferenceStorage.getAccessToken(context));
                    json_input.put("user_id", PreferenceStorage.getUserId(context));
                    json_input.put("requests_id", request_id);
                    json_data.put("data", json_input);
                }
                if (URLMethod.equalsIgnoreCase("changerequestpaymentstatus")) {
                    json_input.put("service", "changerequestpaymentstatus");
                    json_input.put("access_token", PreferenceStorage.getAccessToken(context));
                    json_input.put("user_id", PreferenceStorage.getUserId(context));
                    json_input.put("requests_id", request_id);
                    json_data.put("data", json_input);
                }

                Log.e("SignIn", URLMethod);
                HttpURLConnection httpURLConnection = null;
                // A connection or stream failure returns the marker "NO_DATA"; it is not JSON, so
                // parsing it in onPostExecute throws and shows request_failed.
                try {
                    ConnectionClass connectionClass = new ConnectionClass(SignInActivity.this);
                    httpURLConnection = connectionClass.createConnection();
                    connectionClass.setData(httpURLConnection.getOutputStream(),json_data.toString());
                    output = connectionClass.fetchOutput(httpURLConnection.getInputStream());
                    Log.e("SignIn", "Output received for " + URLMethod);
                } catch (Exception e) { e.printStackTrace();
                    return "NO_DATA";
                } finally { if (httpURLConnection != null) { httpURLConnection.disconnect(); } }
            } catch (Exception e) { e.printStackTrace(); }
            // Returns null if building the body failed; the parse in onPostExecute then fails and
            // ends in the same request_failed dialog.
            return output;
        }

        /**
         * Runs on the UI thread. It dismisses the dialog and reads data.status; "Success" in any
         * case is dispatched by URLMethod, and anything else shows the server's error text.
         */
        @Override protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(result);
                Log.e("SignIn Response", "Output received for " + URLMethod);
                JSONObject data_object = jsonObject.getJSONObject("data");
                String status = data_object.getString("status");
                if (status.equalsIgnoreCase("Success")) {
                    // The GPS dialog is shown first on every successful reply, before any branch
                    // below opens another screen.
                    GPSDialog.gpsUpdatedDialog(SignInActivity.this);


                    // Clears the saved PayTM request and status, then opens Home as a fresh task.
                    if (URLMethod.equalsIgnoreCase("changerequestpaymentstatus")) {
                        PreferenceStorage.setPaytmStatus(context, "", "");
                        Intent intent = new Intent(SignInActivity.this, HomeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
                    }


                    // Stores the id and token, marks the phone verified without asking the server,
                    // and chains the status check when the network is up.
                    if (URLMethod.equalsIgnoreCase("emaillogin")) {
                        FlurryAgent.logEvent("Login with email.");
                        String user_id = data_object.getString("user_id");
                        PreferenceStorage.setUserID(user_id, context);
                        String access_token = data_object.getString("access_token");
                        PreferenceStorage.setAccessToken(access_token, context);
                        String phone_verified = "yes";
                        PreferenceStorage.setPhoneVerified(phone_verified, SignInActivity.this);
                        if (Utils.isNetworkAvailable(SignInActivity.this)) {
                            new SignInAsync(SignInActivity.this, "userrequeststatus").execute("https://api.service.example/APIB");
                        } else {
                            Utils.shoErrorDialogue(SignInActivity.this, getResources().getString(R.string.network_connection), "1");
                        }
                    }

                    // Here the server decides phone_verified. "Yes" in any case chains the status
                    // check; any other value opens RegisterViaSocialMedia with the email so
                    // registration can be completed.
                    if (URLMethod.equalsIgnoreCase("socialmediasignup")) {
                        FlurryAgent.logEvent("Login with facebook.");
                        String user_id = data_object.getString("user_id");
                        PreferenceStorage.setUserID(user_id, context);
                        String access_token = data_object.getString("access_token");
                        PreferenceStorage.setAccessToken(access_token, context);
                        String phone_verified = data_object.getString("phone_verified");
                        PreferenceStorage.setPhoneVerified(phone_verified, SignInActivity.this);
                        if (phone_verified.equalsIgnoreCase("Yes")) {
                            new SignInAsync(SignInActivity.this, "userrequeststatus").execute("https://api.service.example/APIB");
                        } else {
                            finish();
                            Intent intent = new Intent(SignInActivity.this, RegisterViaSocialMedia.class);
                            intent.putExtra("email", strEmail);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
                        }
                    }

                    // Saves the request id both to the field and to PreferenceStorage, so the
                    // chained details call and later screens use the same id.
                    if (URLMethod.equalsIgnoreCase("userrequeststatus")) {
                        request_id = data_object.getString("requests_id");
                        String req_status = data_object.getString("request_status");
                        String payment_status = data_object.getString("payment_status");
                        Log.e("Req " + request_id, req_status);
                        user_msg = data_object.getString("user_msg");

                        PreferenceStorage.setReuestId(context, request_id);
                        // A finished, parcel-dropped or empty status loads the request details and
                        // decides nothing here.
                        if (req_status.equalsIgnoreCase("Completed") || req_status.trim().equalsIgnoreCase("") || req_status.equalsIgnoreCase("Drop Parcel")) {
                            new SignInAsync(SignInActivity.this, "requestdetailsforcustomer").execute("https://api.service.example/APIB");
                        } else if (req_status.equalsIgnoreCase("No Show") || req_status.equalsIgnoreCase("Denial") || req_status.equalsIgnoreCase("Cancelled")) {
                            if (payment_status.equalsIgnoreCase("Unpaid")) {
                                Log.e("Getting....", "Details");
                                // Only a Cancelled request with go_payment "No" records
                                // go_payment; the details branch then opens the request screen
                                // instead of asking for payment.
                                if (data_object.has("go_payment") && data_object.getString("go_payment").equalsIgnoreCase("No") && req_status.equalsIgnoreCase("Cancelled")) {
                                    go_payment = data_object.getString("go_payment");
                                    new SignInAsync(SignInActivity.this, "requestdetailsforcustomer").execute("https://api.service.example/APIB");
                                } else if ((data_object.getString("total_fare").equalsIgnoreCase("0")) && ((data_object.getString("cancel_charge").equalsIgnoreCase("0")) || (req_status.equalsIgnoreCase("Pending")))) {
                                    new SignInAsync(SignInActivity.this, "changerequestpaymentstatus").execute("https://api.service.example/APIB");
                                } else {
                                    // If PayTM already paid this same request id, only the server
                                    // status is updated; otherwise the screen closes and a PayTM
                                    // transaction starts for the fare and cancel charge.
                                    if ((PreferenceStorage.getPaytmRequestId(context).equalsIgnoreCase(request_id)) && (PreferenceStorage.getPaytmStatus(context).equalsIgnoreCase("Paid"))) {
                                        new SignInAsync(context, "changerequestpaymentstatus").execute("https://api.service.example/APIB");
                                    } else {
                                        finish();
                                        PayTMIntegration.getInstance();
                                        PayTMIntegration.onStartTransaction(SignInActivity.this, req_status, data_object.getString("total_fare"), data_object.getString("cancel_charge"), request_id, PreferenceStorage.getUserEmail(SignInActivity.this), PreferenceStorage.getUserPhone(SignInActivity.this));
                                    }
                                }

                            } else {
                                // Already paid: if both the request and the driver are cancelled,
                                // go Home; otherwise load details to show the request.
                                if ((req_status.equalsIgnoreCase("Cancelled")) && (data_object.getString("driver_status").equalsIgnoreCase("Cancelled"))) {
                                    navigateHome();
                                } else {
                                    new SignInAsync(SignInActivity.this, "requestdetailsforcustomer").execute("https://api.service.example/APIB");
                                }
                            }

                        } else {
                            // Any other status, such as one still in progress, also loads the
                            // details.
                            new SignInAsync(SignInActivity.this, "requestdetailsforcustomer").execute("https://api.service.example/APIB");
                        }

                    }

                    if (URLMethod.equalsIgnoreCase("requestdetailsforcustomer")) {
                        String payment_status = data_object.getString("payment_status");
                        String req_status = data_object.getString("request_status");
                        // The same terminal-status rules as the status reply, but amounts come
                        // from total_amount_paid and the id from request_id.
                        if (req_status.equalsIgnoreCase("No Show") || req_status.equalsIgnoreCase("Denial") || req_status.equalsIgnoreCase("Cancelled")) {
                            if (payment_status.equalsIgnoreCase("Unpaid")) {
                                // go_payment holds what the previous status reply set, or "" if
                                // that branch did not run.
                                if (go_payment.equalsIgnoreCase("No") && req_status.equalsIgnoreCase("Cancelled")) {
                                    navigateRequestScreen(data_object);
                                } else if (data_object.getString("total_amount_paid").equalsIgnoreCase("0") && data_object.getString("cancel_charge").equalsIgnoreCase("0")) {
                                    navigateHome();
                                } else {
                                    if ((PreferenceStorage.getPaytmRequestId(context).equalsIgnoreCase(data_object.getString("request_id"))) && (PreferenceStorage.getPaytmStatus(context).equalsIgnoreCase("Paid"))) {
                                        new SignInAsync(context, "changerequestpaymentstatus").execute("https://api.service.example/APIB");
                                    } else {
                                        finish();
                                        PayTMIntegration.getInstance();
                                        PayTMIntegration.onStartTransaction(SignInActivity.this, req_status, data_object.getString("total_amount_paid"), data_object.getString("cancel_charge"), data_object.getString("request_id"), PreferenceStorage.getUserEmail(SignInActivity.this), PreferenceStorage.getUserPhone(SignInActivity.this));
                                    }
                                }
                            } else {
                                if ((req_status.equalsIgnoreCase("Cancelled")) && (data_object.getString("driver_status").equalsIgnoreCase("Cancelled"))) {
                                    navigateHome();
                                } else {
                                    navigateRequestScreen(data_object);
                                }
                            }
                        } else {
                            // Stores driver and route data for an active or finished request; a
                            // non-numeric coordinate makes parseDouble throw, which ends in
                            // request_failed.
                            PreferenceStorage.saveDriverdata(SignInActivity.this, request_id, data_object.getString("driver_id"), data_object.getString("driver_first_name") + " " + data_object.getString("driver_last_name"), data_object.getString("driver_biography"), data_object.getString("driver_phone_nos"), data_object.getString("driver_profile_photo_url"), Double.parseDouble(data_object.getString("pickup_latitude")), Double.parseDouble(data_object.getString("pickup_longitude")), Double.parseDouble(data_object.getString("delivery_latitude")), Double.parseDouble(data_object.getString("delivery_longitude")), "yes", data_object.getString("cancel_charge"), data_object.getString("request_date_time"));
                            if (payment_status.equalsIgnoreCase("Unpaid")) {

                                // Unpaid with a non-zero total goes to PayTM or to a status
                                // update; a total of exactly "0" goes straight to rating the
                                // driver.
                                if (!data_object.getString("total_amount_paid").equalsIgnoreCase("0")) {
                                    if ((PreferenceStorage.getPaytmRequestId(context).equalsIgnoreCase(data_object.getString("request_id"))) && (PreferenceStorage.getPaytmStatus(context).equalsIgnoreCase("Paid"))) {
                                        new SignInAsync(context, "changerequestpaymentstatus").execute("https://api.service.example/APIB");
                                    } else {
                                        finish();
                                        PayTMIntegration.getInstance();
                                        PayTMIntegration.onStartTransaction(SignInActivity.this, req_status, data_object.getString("total_amount_paid"), data_object.getString("cancel_charge"), data_object.getString("request_id"), PreferenceStorage.getUserEmail(SignInActivity.this), PreferenceStorage.getUserPhone(SignInActivity.this));
                                    }
                                } else {
                                    finish();
                                    Intent intent = new Intent(SignInActivity.this, RateDriver.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.putExtra("total_fare", data_object.getString("total_fare"));
                                    intent.putExtra("cancel_charge", data_object.getString("cancel_charge"));
                                    intent.putExtra("request_status", "Completed");
                                    startActivity(intent);
                                }
                            } else if (data_object.getString("rating").equalsIgnoreCase("No")) {
                                finish();
                                Intent intent = new Intent(SignInActivity.this, RateDriver.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("total_fare", data_object.getString("total_amount_paid"));
                                intent.putExtra("cancel_charge", data_object.getString("cancel_charge"));
                                intent.putExtra("request_status", "Completed");
                                startActivity(intent);
                            } else {
                                navigateHome();
                            }
                        }
                        finish(); // once the reply is read: a bad reply leaves the screen up for its error
                    }
                } else {

                    // For the status call, ErrorCode 38 sends the user Home; other codes go to
                    // Utils' dialog along with the code. Other services show this class's plain
                    // dialog.
                    if (URLMethod.equalsIgnoreCase("userrequeststatus")) {
                        if (Integer.toString(data_object.getInt("ErrorCode")).equalsIgnoreCase("38")) {
                            navigateHome();
                        } else {
                            Utils.shoErrorDialogue(context, data_object.getString("Error"), Integer.toString(data_object.getInt("ErrorCode")));
                        }
                    } else {
                        shoErrorDialogue(context, data_object.getString("Error"));
                    }

                }
            } catch (Exception e) { e.printStackTrace();
                // Any parse failure, missing key or "NO_DATA" result ends here and leaves the
                // screen open behind the dialog.
                shoErrorDialogue(context, getResources().getString(R.string.request_failed));
            }
        }
    }

    /**
     * Builds a dialog from error_dialogue that shows the message with the title "Error!"; its OK
     * button only closes it. The button is kept in the btn field, which is replaced on each call.
     */
    public void shoErrorDialogue(Context context, String error_data) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.error_dialogue);
        final EditText edtphone = (EditText) dialog.findViewById(R.id.reenter_phone);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView error_msg = (TextView) dialog.findViewById(R.id.error_msg);
        error_msg.setText(error_data);
        btn = (Button) dialog.findViewById(R.id.status_change_no);
        title.setText("Error!");
        btn.setText("OK");
        btn.setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        dialog.dismiss();
                    }
                }
        );
        dialog.show();
    }

    /**
     * Clears the stored request id so Home opens with no active request; the flags start Home as
     * the only task.
     */
    public void navigateHome() {
        finish();
        PreferenceStorage.setReuestId(SignInActivity.this, "");
        Intent intent = new Intent(SignInActivity.this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Passes the request and driver details to Home as extras and saves them through
     * saveDriverdata. Any missing required key or bad number is caught and logged, and then no
     * screen is opened.
     */
    public void navigateRequestScreen(JSONObject data_object) {
        try {
            Intent intent = new Intent(SignInActivity.this, HomeActivity.class);
            String request_id="";
            if (data_object.has("request_id")) {
                request_id =  data_object.getString("request_id");
                intent.putExtra("request_id", data_object.getString("request_id"));
            }
            // Read second, so when both keys are present "requests_id" wins for the local id.
            if (data_object.has("requests_id")) {
                intent.putExtra("requests_id", data_object.getString("requests_id"));
                request_id =  data_object.getString("requests_id");
            }
            intent.putExtra("driver_id", data_object.getString("driver_id"));
            intent.putExtra("driver_name", data_object.getString("driver_first_name") + " " + data_object.getString("driver_last_name"));
            intent.putExtra("biography", data_object.getString("driver_biography"));
            intent.putExtra("phone_nos", data_object.getString("driver_phone_nos"));
            intent.putExtra("profile_photo_url", data_object.getString("driver_profile_photo_url"));
            if (data_object.has("cancel_charge")) {
                intent.putExtra("cancel_charge", data_object.getString("cancel_charge"));
            }
            if (data_object.has("request_date_time")) {
                intent.putExtra("request_date_time", data_object.getString("request_date_time"));
            }
            intent.putExtra("pickup_latitude", data_object.getString("pickup_latitude"));
            intent.putExtra("pickup_longitude", data_object.getString("pickup_longitude"));
            intent.putExtra("delivery_latitude", data_object.getString("delivery_latitude"));
            intent.putExtra("delivery_longitude", data_object.getString("delivery_longitude"));
            intent.putExtra("payment_type", data_object.getString("payment_type"));
            // Carries the message from the status reply, or the default text if no status reply
            // set it.
            intent.putExtra("alert", user_msg);
            intent.putExtra("total_fare", data_object.getString("total_amount_paid"));
            intent.putExtra("return_flag", data_object.getString("return_flag"));
            intent.putExtra("confirm_request", "yes");
            intent.putExtra("request_status", data_object.getString("request_status"));
            intent.putExtra("driver_status", data_object.getString("driver_status"));
            intent.putExtra("payment_status", data_object.getString("payment_status"));
            // The local request_id picked above is saved, not the request_id field.
            PreferenceStorage.saveDriverdata(SignInActivity.this, request_id, data_object.getString("driver_id"), data_object.getString("driver_first_name") + " " + data_object.getString("driver_last_name"), data_object.getString("driver_biography"), data_object.getString("driver_phone_nos"), data_object.getString("driver_profile_photo_url"), Double.parseDouble(data_object.getString("pickup_latitude")), Double.parseDouble(data_object.getString("pickup_longitude")), Double.parseDouble(data_object.getString("delivery_latitude")), Double.parseDouble(data_object.getString("delivery_longitude")), "yes", data_object.getString("cancel_charge"), data_object.getString("request_date_time"));

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If it
     * doesn't, display a dialog that allows users to download the APK from the
     * Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Returns true only on SUCCESS. A resolvable problem shows Google's error dialog and
        // returns false; an unresolvable one also finishes this activity.
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        boolean available = false;
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
        } else {
            available = true;
        }
        return available;
    }

    /**
     * Plays the reverse slide once the default back handling has closed the activity.
     */
    @Override public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
    }

    /**
     * Location updates are only logged; they do not change myLocationLatitude or
     * myLocationLongitude.
     */
    @Override public void onLocationChanged(Location location) {
        Log.i("Loc", "Location" + location.getLatitude() + ";" + location.getLongitude());
    }

    /**
     * Forwards results to the Facebook CallbackManager, which delivers the login result to the
     * callback registered in onCreate.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (callbackManager.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
    }

    @Override public void isConnected() {

    }

    @Override protected void onStart() {
        super.onStart();
    }

    /**
     * Dismisses and nulls the dialog so it is not left attached to a paused window; a task that
     * starts later makes a new one in onPreExecute. Also undoes the receiver registration made in
     * onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
    }

    /**
     * Listens for the local "registrationComplete" broadcast only while the screen is in front.
     */
    @Override protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("registrationComplete"));    }

    @Override protected void onStop() {
        super.onStop();

    }

}
