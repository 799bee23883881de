/*
 * Asks whether the new user has a referral code and then finishes sign-up. Yes shows the code
 * field and No hides it; both show the done button and change its label. Submitting an empty code
 * completes sign-up at once. A non-empty code is first posted by ReferralAsync as usereferralcode,
 * and only a Success reply completes sign-up. Any other reply shows the server's error, and the
 * user stays on this screen. Completing sign-up marks the phone as verified and opens HomeActivity
 * in a fresh task.
 */
package com.syvelix.ziptown;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.syvelix.ziptown.classes.ConnectionClass;
import com.syvelix.ziptown.classes.GPSDialog;
import com.syvelix.ziptown.utils.PreferenceStorage;
import com.syvelix.ziptown.utils.Utils;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class RegisterThirdScreen extends Activity {
	TextView done;
	EditText referalCode;
	String TAG = "REFERAL";
	ImageButton yes, no;
	LinearLayout done_layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_third_screen);

		done = (TextView) findViewById(R.id.done);
		referalCode = (EditText) findViewById(R.id.referral_code);
		yes = (ImageButton) findViewById(R.id.yes);
		no = (ImageButton) findViewById(R.id.no);
		done_layout = (LinearLayout) findViewById(R.id.done_layout);

		// Yes reveals and focuses the code field, raises the soft keyboard, and swaps the button
		// images so Yes appears selected.
		yes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				done_layout.setVisibility(View.VISIBLE);
				referalCode.setVisibility(View.VISIBLE);
				referalCode.requestFocus();

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(referalCode, InputMethodManager.SHOW_IMPLICIT);

				done.setText("Submit");
				no.setPressed(false);
				yes.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_yes));
				no.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_no));
			}
		});

		// No hides the field and the keyboard. Any text already typed stays in the field but is
		// ignored by the done button.
		no.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				done_layout.setVisibility(View.VISIBLE);
				referalCode.setVisibility(View.GONE);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(referalCode.getWindowToken(), 0);
				done.setText("Complete Sign up");
				yes.setPressed(false);
				yes.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_yes));
				no.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_no));
			}
		});

		done.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty code skips the server and completes sign-up at once. Only a non-empty
				// code calls usereferralcode. Text typed before pressing No stays in the hidden
				// field but is not submitted.
				strReferralCode = referalCode.getVisibility() == View.VISIBLE ? referalCode.getText().toString().trim() : "";
				if (strReferralCode.equalsIgnoreCase(""))
					doneReferalMethod();
				else
					new ReferralAsync(RegisterThirdScreen.this, "usereferralcode")
							.execute("https://api.host.example/APIB");
			}
		});

		referalCode.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN))
						|| ((actionId == EditorInfo.IME_ACTION_DONE))) {
					// Same rule as the done button, so Enter (its key down only) or Done on the
					// keyboard behaves like tapping it.
					strReferralCode = referalCode.getText().toString().trim();
					if (strReferralCode.equalsIgnoreCase(""))
						doneReferalMethod();
					else
						new ReferralAsync(RegisterThirdScreen.this, "usereferralcode")
								.execute("https://api.host.example/APIB");
				}
				return false;
			}
		});
	}

	/**
	 * Stores the phone-verified flag as "yes" before opening HomeActivity, so the registration
	 * flow is recorded as complete once the user leaves this screen.
	 */
	private void doneReferalMethod() {
		GPSDialog.gpsUpdatedDialog(RegisterThirdScreen.this);
		RegisterThirdScreen.this.finish();
		PreferenceStorage.setPhoneVerified("yes", RegisterThirdScreen.this);
		Intent intent = new Intent(RegisterThirdScreen.this, HomeActivity.class);
		// CLEAR_TASK with NEW_TASK empties the current task, so Back from HomeActivity cannot
		// reach any registration screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		overridePendingTransition(R.anim.right_to_left,
				R.anim.left_to_right);
	}

	/**
	 * Written on the UI thread just before ReferralAsync starts, then read by its doInBackground
	 * when it builds the payload.
	 */
	String strReferralCode = "";

	/**
	 * Posts the referral code with the stored access token and user id, then either finishes
	 * sign-up or shows an error. Any method string other than usereferralcode produces an empty
	 * JSON body.
	 */
	class ReferralAsync extends AsyncTask<String, String, String> {

		HttpURLConnection httpURLConnection;
		String response;
		Context context;
		String URLMethod;

		public ReferralAsync(Context mcontext, String method) {
			context = mcontext;
			URLMethod = method;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				JSONObject json_data = new JSONObject();
				JSONObject json_input = new JSONObject();
				if (URLMethod.equalsIgnoreCase("usereferralcode")) {
					json_input.put("service", "usereferralcode");
					json_input.put("referral_code", strReferralCode);
					json_input.put("access_token", PreferenceStorage.getAccessToken(context));
					json_input.put("user_id", PreferenceStorage.getUserId(context));
					json_data.put("data", json_input);
				}
				// the request carries the access token, so only the service is logged
				Log.e(TAG, "LogIn Input:" + URLMethod);

				try {
					// The URL given to execute is unused here; ConnectionClass builds the
					// connection. The request body is written before the reply is read.
					ConnectionClass connectionClass = new ConnectionClass(RegisterThirdScreen.this);
					httpURLConnection = connectionClass.createConnection();
					connectionClass.setData(httpURLConnection.getOutputStream(),
							json_data.toString());
					response = connectionClass.fetchOutput(httpURLConnection.getInputStream());
					Log.e(TAG, "LogOut Output:" + response);

				} catch (Exception e1) {
					e1.printStackTrace();
					// This marker is not JSON, so parsing in onPostExecute throws into its catch.
					// The user stays on this screen with the request-failed message.
					response = "NO_DATA";
				} finally {
					if (httpURLConnection != null) {
						httpURLConnection.disconnect();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();

			}

			return response;

		}

		@Override
		protected void onPostExecute(String response) {
			super.onPostExecute(response);
			try {

				JSONObject data_object = new JSONObject(response);
				data_object = data_object.getJSONObject("data");

				String status = data_object.getString("status");
				Log.e("status::::" + data_object, status);

				// Status is compared ignoring case. Success runs the same completion path as
				// submitting an empty code.
				if (status.equalsIgnoreCase("Success")) {
					doneReferalMethod();
				} else {
					// Both keys must be present. If either is missing, getString throws and the
					// catch shows the request-failed message.
					Utils.shoErrorDialogue(context, data_object.getString("Error"),
							data_object.getString("ErrorCode"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				Utils.shoErrorDialogue(context, getResources().getString(R.string.request_failed), "1");
			}
		}
	}

}
