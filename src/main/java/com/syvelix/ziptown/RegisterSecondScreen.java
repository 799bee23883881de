/*
 * Runs the phone-verification step of sign-up. The user types the code received by SMS and submits
 * it, asks for a new code, or, after repeated failures, corrects the phone number. Each action
 * starts a RegisterAsync task that posts a JSON request on a worker thread and handles the reply
 * on the UI thread. The task reads the activity fields strVerificationCode and phone_no, and it
 * updates count, which counts failed attempts and decides which error dialog appears. A successful
 * verification replaces this screen with RegisterThirdScreen.
 */
package com.syvelix.ziptown;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.syvelix.ziptown.classes.ConnectionClass;
import com.syvelix.ziptown.utils.PreferenceStorage;
import com.syvelix.ziptown.utils.Utils;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class RegisterSecondScreen extends Activity {

	EditText edtVerificationCode;
	private ProgressDialog progressDialog;
	private static final String TAG = "SignInActivity2";
	/**
	 * Starts as the "phone_no" intent extra and is sent as "phone_nos". The re-entry dialog
	 * overwrites it before updateprofile runs, so later verification requests carry the corrected
	 * number.
	 */
	String phone_no = "";
	/**
	 * Counts failed verification replies, and shoErrorDialogue reads it to choose the dialog's
	 * mode. A successful phoneverification or updateprofile reply resets it to 0.
	 */
	int count = 0;
	TextView txtresend_verification;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_second_screen);

		phone_no = getIntent().getStringExtra("phone_no");

		edtVerificationCode = (EditText) findViewById(R.id.verification_code);
		txtresend_verification = (TextView) findViewById(R.id.resend_verification);
		LinearLayout next = (LinearLayout) findViewById(R.id.next_layout);
		// Joins three coloured fragments into one line. The whole TextView is the click target,
		// not just the "click here" part.
		String text = "<font color=" + getResources().getColor(R.color.color_606060) + ">"
				+ getResources().getString(R.string.havent_got_sms) + "<br /></font>" + " "
				+ "<font color=" + getResources().getColor(R.color.color_009ec9) + ">"
				+ getResources().getString(R.string.click_here) + "</font>" + " "
				+ "<font color=" + getResources().getColor(R.color.color_606060) + ">"
				+ getResources().getString(R.string.to_resend_code) + "</font>";
		txtresend_verification.setText(Html.fromHtml(text));
		txtresend_verification.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Resend sends neither the code nor the phone number; the server identifies the
				// user by the stored access token and user id.
				if (Utils.isNetworkAvailable(RegisterSecondScreen.this))
					new RegisterAsync(RegisterSecondScreen.this, "resendverificationcode")
							.execute("https://api.host.example/APIB");
				else {
					Utils.shoErrorDialogue(RegisterSecondScreen.this,
							getResources().getString(R.string.network_connection), "1");
					return;
				}
			}
		});
		next.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				nextClickMethod();
			}
		});

		edtVerificationCode.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A hardware Enter sends a key down and a key up; only the down submits.
				if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN))
						|| ((actionId == EditorInfo.IME_ACTION_DONE))) {
					nextClickMethod();
				}
				// Returning false leaves the keyboard's default handling of the action in place.
				return false;
			}
		});

	}

	/**
	 * Set on the UI thread before the task starts, then read by doInBackground when it builds the
	 * phoneverification payload.
	 */
	String strVerificationCode = "";

	/**
	 * A blank or whitespace-only entry shows a toast and sends nothing. Otherwise
	 * phoneverification is sent if the network is available.
	 */
	private void nextClickMethod() {
		strVerificationCode = edtVerificationCode.getText().toString().trim();

		if (strVerificationCode.equalsIgnoreCase("")) {
			Toast.makeText(RegisterSecondScreen.this, "Please enter verification code",
					Toast.LENGTH_LONG).show();
		} else {

			if (Utils.isNetworkAvailable(RegisterSecondScreen.this))
				new RegisterAsync(RegisterSecondScreen.this, "phoneverification")
						.execute("https://api.host.example/APIB");
			else {
				Utils.shoErrorDialogue(RegisterSecondScreen.this,
						getResources().getString(R.string.network_connection), "1");
				return;
			}
		}
	}

	/**
	 * Builds the error dialog. When count is exactly 3 the dialog gains a phone field prefilled
	 * with phone_no and an update button, its OK button reads Cancel, and back or an outside tap
	 * no longer closes it.
	 */
	public void shoErrorDialogue(final Context context, final String error_data) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.error_dialogue);
		dialog.show();

		final EditText edtphone = (EditText) dialog.findViewById(R.id.reenter_phone);
		TextView title = (TextView) dialog.findViewById(R.id.title);
		TextView error_msg = (TextView) dialog.findViewById(R.id.error_msg);
		title.setText("Error!");
		error_msg.setText(error_data);
		Button btn = (Button) dialog.findViewById(R.id.status_change_no);
		Button update = (Button) dialog.findViewById(R.id.status_update);

		btn.setText("OK");
		if (count == 3) {
			btn.setText("Cancel");
			update.setVisibility(View.VISIBLE);
			edtphone.setVisibility(View.VISIBLE);
			edtphone.setText(phone_no);
			error_msg.setText(error_data);
			dialog.setCancelable(false);
		}

		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (count == 3)
					dialog.dismiss();
				else
					dialog.dismiss();
			}
		});
		update.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// An empty number shows a toast and the dialog stays open. Otherwise the new
				// number is stored before the dialog closes and updateprofile is sent.
				if (edtphone.getText().toString().trim().equalsIgnoreCase(""))
					Toast.makeText(context, R.string.enter_phone, Toast.LENGTH_LONG).show();
				else {
					phone_no = edtphone.getText().toString().trim();
					dialog.dismiss();
					if (Utils.isNetworkAvailable(RegisterSecondScreen.this))
						new RegisterAsync(RegisterSecondScreen.this, "updateprofile")
								.execute("https://api.host.example/APIB");
					else
						Utils.shoErrorDialogue(
								RegisterSecondScreen.this,
								getResources().getString(R.string.network_connection),
								"1");
					return;
				}

			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
	}

	/**
	 * The method string given by the caller selects both the payload built in doInBackground and
	 * the branch taken in onPostExecute. Because onPostExecute runs on the UI thread, count and
	 * the dialogs are only touched there.
	 */
	class RegisterAsync extends AsyncTask<String, String, String> {

		HttpURLConnection httpURLConnection;
		String response;
		Context context;
		String URLMethod;

		public RegisterAsync(Context mcontext, String method) {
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

				// The three payloads differ: only phoneverification carries the code, and resend
				// carries no phone number.
				if (URLMethod.equalsIgnoreCase("phoneverification")) {
					json_input.put("service", "phoneverification");
					json_input.put("verification_code", strVerificationCode);
					json_input.put("access_token", PreferenceStorage.getAccessToken(context));
					json_input.put("phone_nos", phone_no);
					json_input.put("user_id", PreferenceStorage.getUserId(context));

					json_data.put("data", json_input);
				}
				if (URLMethod.equalsIgnoreCase("resendverificationcode")) {
					json_input.put("service", "resendverificationcode");
					json_input.put("access_token", PreferenceStorage.getAccessToken(context));
					json_input.put("user_id", PreferenceStorage.getUserId(context));
					json_data.put("data", json_input);
				}
				if (URLMethod.equalsIgnoreCase("updateprofile")) {
					json_input.put("service", "updateprofile");
					json_input.put("access_token", PreferenceStorage.getAccessToken(context));
					json_input.put("user_id", PreferenceStorage.getUserId(context));
					json_input.put("phone_nos", phone_no);
					json_data.put("data", json_input);
				}
				// the request carries the access token, so only the service is logged
				Log.e(TAG, "LogIn Input:" + URLMethod);

				try {
					// The URL passed to execute is not read; ConnectionClass supplies the
					// connection. The body is written before the reply is read, and finally
					// disconnects on success and on failure alike.
					ConnectionClass connectionClass = new ConnectionClass(RegisterSecondScreen.this);
					httpURLConnection = connectionClass.createConnection();
					connectionClass.setData(httpURLConnection.getOutputStream(), json_data.toString());
					response = connectionClass.fetchOutput(httpURLConnection.getInputStream());
					Log.e(TAG, "LogOut Output:" + response);

				} catch (Exception e1) {
					e1.printStackTrace();
					// This marker is not JSON, so parsing it in onPostExecute throws into that
					// method's catch, which shows the request-failed message.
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
				// Every reply must wrap its fields in a "data" object holding a "status" string. A
				// missing key throws into the catch below, which shows the request-failed message.
				data_object = data_object.getJSONObject("data");

				String status = data_object.getString("status");
				Log.e("status::::" + data_object, status);

				// Compared ignoring case, so "success" also counts.
				if (status.equalsIgnoreCase("Success")) {

					if (URLMethod.equalsIgnoreCase("phoneverification")) {
						count = 0;
						Intent intent = new Intent(RegisterSecondScreen.this,
								RegisterThirdScreen.class);
						// Finishing first removes this screen from the back stack, so Back from
						// the referral screen does not return here.
						finish();
						startActivity(intent);
						overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
					}
					if (URLMethod.equalsIgnoreCase("resendverificationcode")) {
						Toast.makeText(
								getApplicationContext(),
								R.string.we_sent_verification_code,
								Toast.LENGTH_LONG).show();
					}
					if (URLMethod.equalsIgnoreCase("updateprofile")) {
						count = 0;
						Toast.makeText(
								getApplicationContext(),
								R.string.we_sent_verification_code,
								Toast.LENGTH_LONG).show();
					}

				} else {
					Log.e("I am here", "else");
					// Trace: count is checked before it is incremented. On the first three
					// failures it is 0, 1 and 2, so the plain invalid-code message appears and
					// count ends at 3. On the fourth and later failures the else branch shows the
					// third-attempt text, and since count is 3 the dialog offers phone re-entry.
					if (URLMethod.equalsIgnoreCase("phoneverification")) {
						if (count < 3) {
							if (count < 3) {
								shoErrorDialogue(
										context,
										getResources()
												.getString(R.string.invalid_verification_code));
							} else
								shoErrorDialogue(
										context,
										getResources()
												.getString(
														R.string.invalid_verification_code_3rdattempt));
							count++;
						} else {
							Log.e("I am here", count + "");
							shoErrorDialogue(
									context,
									getResources().getString(
											R.string.invalid_verification_code_3rdattempt));
						}
					} else {
						// Other services report their failure text under "Error". A reply without
						// it throws into the catch below.
						shoErrorDialogue(context, data_object.getString("Error"));
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				Utils.shoErrorDialogue(context, getResources().getString(R.string.request_failed), "1");
			}
		}
	}
}
