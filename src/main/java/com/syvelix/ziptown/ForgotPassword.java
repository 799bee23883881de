/*
 * Collects an email address and asks the server to send a password-reset link. The Done button, or
 * the keyboard's Enter or Done action, checks the address, stores it in strEmail and starts
 * ForgotPassAsync. That task reads strEmail on a background thread to build a "forgotpassword"
 * JSON request. onPostExecute sends every outcome to this class's own shoErrorDialogue, which
 * closes the activity when the success message is dismissed. The "setting" extra only changes the
 * heading; both branches show the email field and hide the phone field.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvelix.ziptown.classes.ConnectionClass;
import com.syvelix.ziptown.utils.Utils;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class ForgotPassword extends Activity {


    ProgressDialog progressDialog;
    EditText edtMail, edtPhone;
    private boolean serviceforgotPassword = false;

    /**
     * Set by both submit paths just before the task starts, then read in doInBackground, so it
     * holds the address that was validated.
     */
    String strEmail;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password);
        Button done = (Button) findViewById(R.id.done);
        TextView forgot_pass_txt = (TextView) findViewById(R.id.forgot_pass_txt);
        edtMail = (EditText) findViewById(R.id.email);
        edtPhone = (EditText) findViewById(R.id.phone);

        progressDialog=new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));


        Intent intent = getIntent();
        final RelativeLayout email_lay=(RelativeLayout)findViewById(R.id.layout_email);
        final RelativeLayout phone_lay=(RelativeLayout)findViewById(R.id.layout_mobile_number);

        // Only the heading text differs between the two branches; the visibility settings are the
        // same in both.
        if (intent.hasExtra("setting")) {
            intent.getStringExtra("setting");
            forgot_pass_txt.setText("Reset Password");
            edtPhone.setVisibility(View.GONE);
            edtMail.setVisibility(View.VISIBLE);
            email_lay.setVisibility(View.VISIBLE);
            phone_lay.setVisibility(View.GONE);
        } else {
            edtMail.setVisibility(View.VISIBLE);
            edtPhone.setVisibility(View.GONE);
            email_lay.setVisibility(View.VISIBLE);
            phone_lay.setVisibility(View.GONE);
        }


        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                strEmail = edtMail.getText().toString();
                Log.e("Email:", strEmail);
                // The format check runs before the network check, so an invalid address gets the
                // toast even when offline.
                if (Utils.isValidEmail(strEmail)) {
                    if(Utils.isNetworkAvailable(ForgotPassword.this)) {
                        new ForgotPassAsync(ForgotPassword.this, "forgotpassword").execute("https://api.delivery.example/APIB");
                    } else {
                        Utils.shoErrorDialogue(ForgotPassword.this, getResources().getString(R.string.network_connection),"1");
                    }
                } else {
                    Toast.makeText(ForgotPassword.this, getResources().getString(R.string.enter_valid_email), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Submits on the Enter key's down event (only when a key event is delivered) or on the IME
        // Done action. This path starts the request without calling isNetworkAvailable, and a
        // failed connection ends as "NO_DATA".
        edtMail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    strEmail = edtMail.getText().toString();
                    Log.e("Email:", strEmail);
                    if (Utils.isValidEmail(strEmail)) {
                        new ForgotPassAsync(ForgotPassword.this, "forgotpassword").execute("https://api.delivery.example/APIB");
                    } else {
                        Toast.makeText(ForgotPassword.this, getResources().getString(R.string.enter_valid_email), Toast.LENGTH_LONG).show();
                    }
                }
                // Returning false marks the action as not consumed, so the system still applies
                // its default handling, such as closing the keyboard on Done.
                return false;
            }
        });
    }

    /**
     * Every result appears here under the title "Error!", including the success message, with a
     * single OK button.
     */
    public void shoErrorDialogue(Context context,final String error_data) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.error_dialogue);
        EditText text = (EditText) dialog.findViewById(R.id.reenter_phone);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView error_msg = (TextView) dialog.findViewById(R.id.error_msg);
        title.setText("Error!");
        error_msg.setText(error_data);
        Button btn = (Button) dialog.findViewById(R.id.status_change_no);
        btn.setText("OK");
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(error_data.equalsIgnoreCase("Password reset link has been sent to your registered email."))
                    ForgotPassword.this.finish();
            }
        });

        dialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The back transition uses the reversed slide animations.
        overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
    }


    class ForgotPassAsync extends AsyncTask<String, String, String> {
        Context context;
        String URLMethod;


        /**
         * context is the parent for the result dialogs, and method chooses which request body
         * doInBackground builds.
         */
        public ForgotPassAsync(Context mcontext, String method) {
            context = mcontext;
            URLMethod = method;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(progressDialog!=null  && !progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String response = null;
            try {
                //Request Data
                JSONObject json_data=new JSONObject();
                JSONObject json_input=new JSONObject();
                // Only "forgotpassword" fills the body; any other method name sends an empty JSON
                // object.
                if (URLMethod.equalsIgnoreCase("forgotpassword")) {
                    json_input.put("service","forgotpassword");
                    json_input.put("email_id", strEmail);
                    json_data.put("data",json_input);
                }

                Log.e("SignIn", "LogIn Input:" + json_data.toString());
                HttpURLConnection httpURLConnection = null;

                try {
                    ConnectionClass connectionClass=new ConnectionClass(ForgotPassword.this);
                    httpURLConnection = connectionClass.createConnection();

                    //Write Data
                    connectionClass.setData(httpURLConnection.getOutputStream(), json_data.toString());
                    //Reading Data
                    response= connectionClass.fetchOutput(httpURLConnection.getInputStream());
                    Log.e("SignIn", "********LogOut Output:***********" + response);


                } catch (Exception e) {
                    e.printStackTrace();
                    // "NO_DATA" is not valid JSON, so onPostExecute falls into its catch and shows
                    // the request-failed message.
                    response = "NO_DATA";
                } finally {
                    if (httpURLConnection != null)
                        httpURLConnection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if(progressDialog!=null  && progressDialog.isShowing())
                progressDialog.dismiss();
            // An unparsable response, or a missing "data", "status" or "Error" key, is printed
            // and shows the request-failed message.
            try {
                JSONObject json_object = new JSONObject(s);
                JSONObject data_object=json_object.getJSONObject("data");
                // The status is compared ignoring case; any value other than "Success" shows the
                // server's "Error" text.
                if(data_object.getString("status").equalsIgnoreCase("Success")){
                    shoErrorDialogue(context,"Password reset link has been sent to your registered email.");
                } else {
                    shoErrorDialogue(context,data_object.getString("Error"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                shoErrorDialogue(context, getResources().getString(R.string.request_failed));
            }
        }
    }


}
