/*
 * Collects a phone number and email for a user arriving from a social-media sign-in, checks both
 * against the server and then updates the profile. The email comes prefilled from the "email"
 * intent extra. Leaving the email field starts an email-availability request, and the done button
 * validates the input and starts the phone check. SignInAsync reads the shared strEmail and
 * strPhone fields when it builds each request. A successful phone check chains an updateprofile
 * request; its success stores the returned user id and access token and opens
 * RegisterSecondScreen. One progressDialog is shown and hidden around every request.
 */
package com.syvelix.ziptown;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvelix.ziptown.classes.ConnectionClass;
import com.syvelix.ziptown.utils.PreferenceStorage;
import com.syvelix.ziptown.utils.Utils;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class RegisterViaSocialMedia extends Activity {

    /**
     * Shared by every SignInAsync: onPreExecute shows it only if it is not already showing, and
     * onPostExecute dismisses it, so a chained request shows it again.
     */
    ProgressDialog progressDialog;
    ProgressBar valid_phone_progress, valid_mail_progress;
    ImageView img_valid_phone, img_valid_mail;
    /**
     * Written by the focus and click listeners before a request starts and read by doInBackground
     * when the JSON body is built, so they must hold the current input at execute time.
     */
    String strPhone = "", strEmail = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the forgot_password layout; its title is hidden and both the email and
        // mobile-number rows are made visible below.
        setContentView(R.layout.forgot_password);
        TextView title = (TextView) findViewById(R.id.forgot_pass_txt);
        title.setVisibility(View.GONE);
        final TextView email = (TextView) findViewById(R.id.email);
        final TextView phone = (TextView) findViewById(R.id.phone);
        final RelativeLayout email_lay = (RelativeLayout) findViewById(R.id.layout_email);
        final RelativeLayout phone_lay = (RelativeLayout) findViewById(R.id.layout_mobile_number);
        email_lay.setVisibility(View.VISIBLE);
        phone_lay.setVisibility(View.VISIBLE);
        Button done = (Button) findViewById(R.id.done);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        // Runs before any listener can start a request, so the getDeviceToken reads in
        // doInBackground happen after it.
        PreferenceStorage.setDeviceToken(RegisterViaSocialMedia.this);
        email.setVisibility(View.VISIBLE);
        phone.setVisibility(View.VISIBLE);
        valid_phone_progress = (ProgressBar) findViewById(R.id.valid_phone_progressbar);
        valid_mail_progress = (ProgressBar) findViewById(R.id.valid_mail_progressbar);
        img_valid_phone = (ImageView) findViewById(R.id.valid_phone);
        img_valid_mail = (ImageView) findViewById(R.id.valid_mail);
        String emailstr = getIntent().getStringExtra("email");
        email.setText(emailstr);

        // Checks the email only when focus leaves the field. Empty input shows a hint and hides
        // the status icon; anything else is trimmed into strEmail and sent as a
        // checkemailavailability request, with the spinner shown until the reply hides it.
        email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    if (email.getText().toString().equalsIgnoreCase("")) {
                        Log.e("Here", "blank");
                        Toast.makeText(RegisterViaSocialMedia.this, getResources().getString(R.string.email_address_hint), Toast.LENGTH_LONG).show();
                        img_valid_mail.setVisibility(View.GONE);
                    } else {
                        strEmail = email.getText().toString().trim();
                        valid_mail_progress.setVisibility(View.VISIBLE);
                        new SignInAsync(RegisterViaSocialMedia.this, "checkemailavailability").execute(new String[]{"https://www.app.example/APIB", "checkemailavailability"});
                    }
                }
            }
        });

        // Only warns when the phone field is left empty; the phone-availability request waits for
        // the done button.
        phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    if (phone.getText().toString().equalsIgnoreCase("")) {
                        Toast.makeText(RegisterViaSocialMedia.this, getResources().getString(R.string.enter_phone), Toast.LENGTH_LONG).show();
                        img_valid_phone.setVisibility(View.GONE);
                    }
                }
            }
        });

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both values are re-read and trimmed here because the background task reads these
                // fields, not the views.
                strEmail = email.getText().toString().trim();
                strPhone = phone.getText().toString().trim();

                // Phone is checked first, so with both fields empty only the phone message
                // appears. For example, a phone of " " trims to "" and stops here even with a
                // valid email.
                if (strPhone.equalsIgnoreCase("")) {
                    Toast.makeText(RegisterViaSocialMedia.this, getResources().getString(R.string.enter_phone), Toast.LENGTH_LONG).show();
                    img_valid_phone.setVisibility(View.GONE);
                } else if (strEmail.equalsIgnoreCase("")) {
                    Toast.makeText(RegisterViaSocialMedia.this, getResources().getString(R.string.enter_email), Toast.LENGTH_LONG).show();
                } else {
                    if (!strEmail.equalsIgnoreCase("") && !strPhone.equalsIgnoreCase("")) {
                        // Only a well-formed email starts the phone-availability request; its
                        // success in onPostExecute goes on to updateprofile.
                        if (Utils.isValidEmail(strEmail)) {
                            new SignInAsync(RegisterViaSocialMedia.this, "checkphonenosavailability").execute(new String[]{"https://www.app.example/APIB", "checkemailavailability"});
                        } else {
                            Toast.makeText(RegisterViaSocialMedia.this, getResources().getString(R.string.enter_valid_email), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends one service request chosen by URLMethod and handles its reply on the UI thread. The
     * same class serves checkemailavailability, checkphonenosavailability and updateprofile, and
     * every branch below keys on that string, compared ignoring case.
     */
    class SignInAsync extends AsyncTask<String, String, String> {

        Context context;
        String URLMethod;

        public SignInAsync(Context mcontext, String method) {
            this.context = mcontext;
            this.URLMethod = method;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (null != progressDialog && !progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String output = null;
            try {
                // The body has the shape {"data": {...}}, with the inner fields set by the
                // matching service below; a URLMethod that matches none of the three sends {}.
                JSONObject json_data = new JSONObject();
                JSONObject json_input = new JSONObject();
                if (URLMethod.equalsIgnoreCase("updateprofile")) {
                    json_input.put("user_id", PreferenceStorage.getUserId(RegisterViaSocialMedia.this));
                    json_input.put("service", "updateprofile");
                    json_input.put("device_token", PreferenceStorage.getDeviceToken(context));
                    json_input.put("device_type", "Android");
                    json_input.put("phone_nos", strPhone);
                    json_input.put("email_id", strEmail);
                    json_input.put("access_token", PreferenceStorage.getAccessToken(RegisterViaSocialMedia.this));
                    json_data.put("data", json_input);
                }
                if (URLMethod.equalsIgnoreCase("checkemailavailability")) {
                    json_input.put("service", "checkemailavailability");
                    json_input.put("email_id", strEmail);
                    json_data.put("data", json_input);
                    // Unlike the other services, the email check also puts device_token at the top
                    // level beside data.
                    json_data.put("device_token", PreferenceStorage.getDeviceToken(RegisterViaSocialMedia.this));

                }
                if (URLMethod.equalsIgnoreCase("checkphonenosavailability")) {
                    json_input.put("service", "checkphonenosavailability");
                    json_input.put("phone_nos", strPhone);
                    json_data.put("data", json_input);
                }

                // Only the service name is logged; the payload carries tokens
                Log.e("SignIn", "LogIn Input:" + URLMethod);
                HttpURLConnection conn = null;
                try {
                    // The body is written to the output stream before the response stream is read,
                    // so the request is sent before the reply is awaited.
                    ConnectionClass classWeb = new ConnectionClass(RegisterViaSocialMedia.this);
                    conn = classWeb.createConnection();
                    classWeb.setData(conn.getOutputStream(), json_data.toString());
                    output = classWeb.fetchOutput(conn.getInputStream());
                    Log.e("SignIn", "LogOut Output:" + URLMethod);


                } catch (Exception e) {
                    e.printStackTrace();
                    // Not JSON, so the parse in onPostExecute throws and is caught, and the
                    // request-failed message is shown.
                    return "NO_DATA";
                } finally {
                    // Runs on both the normal path and the NO_DATA return, releasing the
                    // connection either way.
                    if (null != conn)
                        conn.disconnect();
                }
            } catch (Exception e) {
                // An exception while building the JSON leaves output null, which onPostExecute
                // treats as a failed request.
                e.printStackTrace();
            }
            return output;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            if (null != progressDialog && progressDialog.isShowing())
                progressDialog.dismiss();

            try {
                // A null or non-JSON response throws here and lands in the catch below, leaving
                // the status icons unchanged and showing the request-failed message.
                JSONObject main_data = new JSONObject(response);
                JSONObject data_object = main_data.getJSONObject("data");
                // Any status other than Success goes to the per-service failure branch below.
                if (data_object.getString("status").equalsIgnoreCase("Success")) {
                    if (URLMethod.equalsIgnoreCase("updateprofile")) {
                        String user_id = data_object.getString("user_id");
                        PreferenceStorage.setUserID(user_id, context);
                        String access_token = data_object.getString("access_token");
                        PreferenceStorage.setAccessToken(access_token, context);
                        // The activity is finished and the next one is started with NEW_TASK and
                        // CLEAR_TASK, so back navigation does not return to this form.
                        finish();
                        Intent intent = new Intent(RegisterViaSocialMedia.this, RegisterSecondScreen.class);
                        intent.putExtra("phone_no", strPhone);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
                    }
                    if (URLMethod.equalsIgnoreCase("checkphonenosavailability")) {
                        img_valid_phone.setImageResource(R.drawable.available_img);
                        img_valid_phone.setVisibility(View.VISIBLE);
                        valid_phone_progress.setVisibility(View.GONE);
                        // The profile update runs only after the phone is reported available and
                        // the network is up; otherwise an error dialog is shown and no update is
                        // sent.
                        if (Utils.isNetworkAvailable(RegisterViaSocialMedia.this))
                            new SignInAsync(RegisterViaSocialMedia.this, "updateprofile").execute(new String[]{"https://www.app.example/APIB"});
                        else
                            Utils.shoErrorDialogue(RegisterViaSocialMedia.this, getResources().getString(R.string.network_connection), "1");

                    }
                    if (URLMethod.equalsIgnoreCase("checkemailavailability")) {
                        img_valid_mail.setImageResource(R.drawable.available_img);
                        img_valid_mail.setVisibility(View.VISIBLE);
                        valid_mail_progress.setVisibility(View.GONE);
                    }

                } else {
                    // For the availability checks, a non-success status means the value is taken:
                    // the icon switches to not-available and a fixed message is shown.
                    if (URLMethod.equalsIgnoreCase("checkphonenosavailability")) {
                        img_valid_phone.setImageResource(R.drawable.not_available_img);
                        img_valid_phone.setVisibility(View.VISIBLE);
                        valid_phone_progress.setVisibility(View.GONE);
                        shoErrorDialogue(context, "Phone number already exists.Please use different number.");
                    } else if (URLMethod.equalsIgnoreCase("checkemailavailability")) {
                        img_valid_mail.setImageResource(R.drawable.not_available_img);
                        img_valid_mail.setVisibility(View.VISIBLE);
                        valid_mail_progress.setVisibility(View.GONE);
                        shoErrorDialogue(context, "Email already exists.Please use different email.");

                    } else
                        shoErrorDialogue(context, data_object.getString("Error"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Hides the email spinner shown by the focus listener, so a failed email check
                // does not leave it spinning.
                if (URLMethod.equalsIgnoreCase("checkemailavailability"))
                    valid_mail_progress.setVisibility(View.GONE);
                shoErrorDialogue(context, getResources().getString(R.string.request_failed));
            }
        }
    }

    /**
     * Builds a dialog without a title bar from the error_dialogue layout, with a fixed "Error!"
     * title, the given message, and an OK button that dismisses it. It attaches to the context
     * passed in.
     */
    public void shoErrorDialogue(Context context, String error_data) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.error_dialogue);

        EditText text = (EditText) dialog.findViewById(R.id.reenter_phone);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView error_msg = (TextView) dialog.findViewById(R.id.error_msg);
        error_msg.setText(error_data);
        Button btn = (Button) dialog.findViewById(R.id.status_change_no);
        title.setText("Error!");
        btn.setText("OK");
        btn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

}
