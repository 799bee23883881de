/*
 * Runs the first registration screen, where a user signs up with phone, email and password or
 * through a Facebook login. Typed values are stored in the activity's string fields, and each
 * server call is a RegisterAsync task that reads those fields, not its arguments, when it builds
 * its JSON body. Losing focus on the phone or email field starts an availability check, whose
 * result swaps a spinner for an available or not-available icon. Email signup opens
 * RegisterSecondScreen; Facebook signup opens HomeActivity or RegisterViaSocialMedia, depending on
 * the server's phone_verified value. A single progress dialog is shared by all tasks.
 */
package com.syvelix.ziptown;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import com.syvelix.ziptown.classes.ConnectionClass;
import com.syvelix.ziptown.utils.PreferenceStorage;
import com.syvelix.ziptown.utils.Utils;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class RegisterFirstScreen extends Activity {
	private static final String TAG = "SignInActivity";
	/**
	 * These fields are the only channel from the form to RegisterAsync, so they must be set before
	 * a task is executed.
	 */
	private String emailString = "", passwordString = "", phoneString = "";
	CallbackManager callbackManager;

	private ProgressDialog progressDialog;
	private EditText edtMobileNo, edtEmailId, edtPassword;
	ProgressBar valid_phone_progress, valid_mail_progress;
	ImageView img_valid_phone, img_valid_mail;
	ScrollView scrollview;
	Button registerFb;
	/**
	 * Profile data filled in by the Facebook login flow and sent only by the socialmediasignup
	 * request.
	 */
	String fname="", lname="", email= "", phoneno= "", profile_url="", socialmediaId = "";
	/**
	 * Wires up every listener; no request is sent until a field loses focus, the next button or
	 * Done key is used, or Facebook login succeeds.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_first_screen);
		// Created once here and reused by every RegisterAsync, so tasks that overlap show and
		// dismiss the same dialog.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.please_wait));
		
		// The SDK is initialized before the callback manager is created and before LoginManager is
		// used below.
		FacebookSdk.sdkInitialize(getApplicationContext());
		FacebookSdk.setApplicationId(getResources().getString(R.string.Fb_App_ID));
		// RegisterAsync later reads the token back through getDeviceToken for the email check and
		// both signup bodies.
		PreferenceStorage.setDeviceToken(this);
		callbackManager = CallbackManager.Factory.create();
		
		TextView agreeTerms = (TextView) findViewById(R.id.agree_terms_use);
		edtMobileNo = (EditText) findViewById(R.id.mobile_number);
		edtEmailId = (EditText) findViewById(R.id.email_address);
		edtPassword = (EditText) findViewById(R.id.password);
		valid_phone_progress = (ProgressBar) findViewById(R.id.valid_phone_progressbar);
		valid_mail_progress = (ProgressBar) findViewById(R.id.valid_mail_progressbar);
		img_valid_phone = (ImageView) findViewById(R.id.valid_phone);
		img_valid_mail = (ImageView) findViewById(R.id.valid_mail);
		scrollview = (ScrollView) findViewById(R.id.register_scroll);
		registerFb = (Button) findViewById(R.id.connect_fb);
		
		// Builds two colored runs of text, the intro sentence and then the terms label, and
		// renders them with Html.fromHtml.
		String text = "<font color=" + getResources().getColor(R.color.color_606060) + ">"
                + getResources().getString(R.string.by_registering) + "<br />" + getResources().getString(R.string.you_are_agreeing) + "</font> "
                + "<font color=" + getResources().getColor(R.color.color_009ec9) + ">"
                + getResources().getString(R.string.terms_of_use) + "</font>";
     
        agreeTerms.setText(Html.fromHtml(text));
		
		// Each touch listener returns false, so the EditText still handles the touch itself and
		// takes focus, while the delayed scroll runs as well.
		edtMobileNo.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				scrollFocusDown(scrollview, true, edtMobileNo);
				return false;
			}
		});

		edtEmailId.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				scrollFocusDown(scrollview, false, edtEmailId);
				return false;
			}
		});

		edtPassword.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				scrollFocusDown(scrollview, false, edtPassword);
				return false;
			}
		});
		
		// The callback receives login results only because onActivityResult passes them to
		// callbackManager.
		LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d("Success", "Login");
                        Log.e("LoginFacebook", "User ID: "
                                + loginResult.getAccessToken().getUserId()
                                + ":" + loginResult.getRecentlyGrantedPermissions());

                        // Kept so that it can be sent as social_media_id and used to build
                        // profile_url below.
                        socialmediaId = loginResult.getAccessToken().getUserId();
                        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        Log.v("LoginActivity", response.toString() + ":" + response.toString());
                                        try {
                                            // Any exception while reading the graph response,
                                            // including a missing JSON body, ends in the catch
                                            // below with the request_failed dialog.
                                            JSONObject json = response.getJSONObject();
                                            // When the graph data has no email, emailString keeps
                                            // whatever it held before, for example an address
                                            // typed into the form.
                                            if(json.has("email")) {
                                                Log.v("LoginActivity", "..." + json + ":" + json.getString("email"));
                                                email =json.getString("email");
                                                emailString = email;
                                            }
                                            // With no cached profile the names are cleared, so the
                                            // fallback below is tried.
                                            if (Profile.getCurrentProfile() == null) {
                                                fname ="";
                                                lname ="";
                                            }
                                            // The fallback puts the whole "name" value into fname
                                            // and leaves lname empty, so a name of two words is
                                            // sent as first_name only.
                                            if(fname.trim().length()==0 && lname.trim().length()==0){
                                                if (json.has("name")) {
                                                    fname = json.getString("name");
                                                }
                                            }

                                            // The signup is started from inside the graph
                                            // callback, so it runs only after the email and name
                                            // have been read.
                                            if(Utils.isNetworkAvailable(RegisterFirstScreen.this)) {
                                                Log.e("Email:", emailString);
                                                RegisterAsync myTask = new RegisterAsync(RegisterFirstScreen.this,
                                                        "socialmediasignup");
                                                myTask.execute(new String[]{"https://www.shopapp.example/APIB", "socialmediasignup"});
                                            }else {
                                                Utils.shoErrorDialogue(RegisterFirstScreen.this,
                                                        getResources().getString(R.string.network_connection), "1");
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Utils.shoErrorDialogue(RegisterFirstScreen.this,
                                                    getResources().getString(R.string.request_failed), "1");
                                        }
                                    }
                                });
                        // Only these fields are requested from the graph call; the code reads just
                        // email and name from the reply.
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,name,email,gender, birthday");
                        request.setParameters(parameters);
                        request.executeAsync();
                        // This runs right after the request is queued and fills fname and lname
                        // from the cached profile, which the graph callback then checks.
                        if (Profile.getCurrentProfile() != null) {
                            Log.e("Login", "..." + Profile.getCurrentProfile().getFirstName());
                            fname = Profile.getCurrentProfile().getFirstName();
                            lname = Profile.getCurrentProfile().getLastName();


                        }
                        // profile_url is derived from the Facebook user id and is sent as
                        // social_media_profile_url.
                        profile_url = "https://www.facebook.com/" + socialmediaId;

                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Toast.makeText(RegisterFirstScreen.this, error.getMessage(), Toast.LENGTH_LONG).show();
                        // On an authorization error with a token still present, the user is logged
                        // out and login is retried with the same three permissions, but only when
                        // the network is available.
                        if(error instanceof FacebookAuthorizationException)
                        {
                            if (AccessToken.getCurrentAccessToken() != null) {
                                LoginManager.getInstance().logOut();
                                if(Utils.isNetworkAvailable(RegisterFirstScreen.this)) {
                                    LoginManager.getInstance().logInWithReadPermissions(RegisterFirstScreen.this, Arrays.asList("public_profile", "user_friends", "email"));
                                }else
                                    Toast.makeText(RegisterFirstScreen.this,
                                            getResources().getString(R.string.network_connection), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
		
		// Shows the terms page in a cancelable dialog with JavaScript turned on, and keeps its
		// links inside the same WebView.
		agreeTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Dialog dialog = new Dialog(RegisterFirstScreen.this);
                dialog.setContentView(R.layout.termandconditions);

                WebView wb = (WebView)dialog.findViewById(R.id.webview);
                wb.getSettings().setJavaScriptEnabled(true);
                wb.loadUrl("https://shopapp.example/terms-of-use.html");
                wb.setWebViewClient(new MyWebViewClient());

                dialog.setCancelable(true);

                dialog.setTitle(getResources().getString(R.string.terms_of_use));

                dialog.show();
            }
        });

        // Starts Facebook login with the same permission list that the retry in onError uses; the
        // result comes back through onActivityResult.
        registerFb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("here", "here");
                if(Utils.isNetworkAvailable(RegisterFirstScreen.this)) {
                    LoginManager.getInstance().logInWithReadPermissions(RegisterFirstScreen.this, Arrays.asList("public_profile", "user_friends", "email"));
                }else
                    Toast.makeText(RegisterFirstScreen.this, getResources().getString(R.string.network_connection),Toast.LENGTH_LONG).show();

            }
        });
		
		// phone edittext listener for availability check
		
		edtMobileNo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                Log.e("Focus",""+hasFocus);
                // Work happens only when focus is lost: a blank field just hides the icon, and
                // anything else starts a check.
                if(!hasFocus){
                    if(edtMobileNo.getText().toString().equalsIgnoreCase(""))
                    {
                    	Log.e("Here", "blank");
                    	img_valid_phone.setVisibility(View.GONE);                   
                    }
                    else{
                    	Log.e("Here", edtMobileNo.getText().toString());
                    	// The trimmed number is stored first because doInBackground reads
                    	// phoneString, not the task arguments.
                    	phoneString = edtMobileNo.getText().toString().trim();
                        valid_phone_progress.setVisibility(View.VISIBLE);
                        RegisterAsync myTask = new RegisterAsync(
                                RegisterFirstScreen.this, "checkphonenosavailability");
                        myTask.execute(new String[] { "https://www.shopapp.example/APIB", "checkphonenosavailability" });
                    }
                }
            }
        });
		
		// email listener for email availability check
		
		edtEmailId.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                Log.e("Focus",""+hasFocus);
                // Same flow as the phone field: a blank field hides the icon, and other input
                // starts the email availability check.
                if(!hasFocus){
                    if(edtEmailId.getText().toString().equalsIgnoreCase(""))
                    {
                    	Log.e("Here", "blank");
                    	img_valid_mail.setVisibility(View.GONE);
                    }
                    else{
                    	Log.e("Here", edtEmailId.getText().toString());
                    	// Stored before execute because the checkemailavailability body reads
                    	// emailString.
                    	emailString = edtEmailId.getText().toString().trim();
                        valid_mail_progress.setVisibility(View.VISIBLE);
                        RegisterAsync myTask = new RegisterAsync(RegisterFirstScreen.this,
                                "checkemailavailability");
                        myTask.execute(new String[] { "https://www.shopapp.example/APIB", "checkemailavailability" });
                    }
                }
            }
        });
		LinearLayout next = (LinearLayout) findViewById(R.id.next_layout);
		next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				nextClickMethod();
			}
		});
		
		// Lets the keyboard submit the form the same way as the next button.
		edtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {

                // Triggers on a hardware Enter key-down or the IME Done action, so a key-up event
                // does not submit a second time.
                if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN))
                        || (i == EditorInfo.IME_ACTION_DONE)) {

                    nextClickMethod();
                }
                // Returning false leaves default editor handling in place after the submit.
                return false;
            }
        });
	}
	// scroll method
	
	private void scrollFocusDown(final ScrollView scrollView,
			boolean ismobileTouched, EditText editText) {

		// Waits 500 ms and then scrolls to the bottom of the ScrollView; the mode flag and the
		// field passed in do not change what is scrolled.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(0, scrollView.getBottom());
			}
		}, 500);
	}
	
	private void nextClickMethod( ) {
        
        // Reads all three fields fresh, overwriting values left by the focus checks or the
        // Facebook flow.
        phoneString = edtMobileNo.getText().toString().trim();
        emailString = edtEmailId.getText().toString().trim();
        passwordString = edtPassword.getText().toString().trim();
        try {
            // Checks run in a fixed order (phone, email, password), and only the first empty field
            // gets a toast.
            if (phoneString.equalsIgnoreCase("")) {
                Toast.makeText(RegisterFirstScreen.this,
                        getResources().getString(R.string.enter_phone),Toast.LENGTH_LONG).show();
            } else if (emailString.equalsIgnoreCase("")) {
                Toast.makeText(RegisterFirstScreen.this,
                        getResources().getString(R.string.enter_email),Toast.LENGTH_LONG).show();
            } else if( passwordString.equalsIgnoreCase("")) {
                Toast.makeText(RegisterFirstScreen.this,
                        getResources().getString(R.string.enter_password),Toast.LENGTH_LONG).show();
            } else {
                if (!emailString.equalsIgnoreCase("")
                        && !passwordString.equalsIgnoreCase("")) {

                    // Email format is checked before the password rules, so an invalid email is
                    // reported even when the password also fails.
                    boolean emailIsValid = Utils.isValidEmail(emailString);
                    if (emailIsValid) {
                        String alphanumericPattern = "^[a-zA-Z0-9]*$";
                        Pattern pattern = Pattern.compile(alphanumericPattern);
                        boolean alphanumeric = pattern.matcher(passwordString).matches();
                        // The password must be letters and digits only and at least six
                        // characters: "abc123" passes, "abc12" fails on length, and "abc 123"
                        // fails the pattern because of the space.
                        if (alphanumeric && passwordString.length() >= 6) {

                            if (Utils.isNetworkAvailable(RegisterFirstScreen.this)) {
                                    RegisterAsync myTask = new RegisterAsync(
                                            RegisterFirstScreen.this, "emailsignup");
                                    myTask.execute(new String[]{"https://www.shopapp.example/APIB", "emailsignup"});
                            } else {
                                Utils.shoErrorDialogue(RegisterFirstScreen.this,
                                        getResources().getString(R.string.network_connection), "1");
                            }
                        } else {
                            Toast.makeText(RegisterFirstScreen.this, getResources().getString(R.string.enter_aplhanumeric_password), Toast.LENGTH_LONG).show();
                        }
                    } else
                        Toast.makeText(RegisterFirstScreen.this,
                                getResources().getString(R.string.enter_valid_email),Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result to the Facebook SDK, which calls the callback registered in onCreate
		// when the result belongs to a login.
		if (callbackManager.onActivityResult(requestCode, resultCode, data)) {
			return;
		}
	}
	
	 /**
	  * Plays the reverse slide animation when leaving with the back button.
	  */
	 @Override
	    public void onBackPressed() {
	    	super.onBackPressed();
			overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
	    }
	 
	 class MyWebViewClient extends WebViewClient {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link is loaded in the same WebView, and returning true marks the
				// navigation as handled here.
				view.loadUrl(url);
				return true;
				
			}
		}
	 
	 /**
	  * Sends one JSON request for the service named by its method string and handles the reply on
	  * the UI thread. Besides that string, it reads only the activity's fields.
	  */
	 class RegisterAsync extends AsyncTask<String, String, String> {
			
			String URLMethod ;
			Context context;
			public RegisterAsync(Context mcontext,String method) {
				context = mcontext;
				this.URLMethod = method;
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Showing only when the dialog is not already visible lets two checks that overlap
				// share it; the first task to finish dismisses it.
				if(progressDialog != null && !progressDialog.isShowing()){
					progressDialog.show();
				}
			}
		
			@Override
			protected String doInBackground(String... params) {
				String serverResponse = null;
				try {

					JSONObject json_data = new JSONObject();
					JSONObject json_input = new JSONObject();
					// The service blocks are separate ifs, so exactly one matches for each known
					// method. Only the email check puts device_token at the top level, beside
					// data.
					if (params[1]
							.equalsIgnoreCase("checkemailavailability")) {
						json_input.put("service", "checkemailavailability");
						json_input.put("email_id", emailString);
						json_data.put("data", json_input);
						json_data.put("device_token", PreferenceStorage.getDeviceToken(
								RegisterFirstScreen.this));
					}
					if (params[1]
							.equalsIgnoreCase("checkphonenosavailability")) {
						json_input.put("service", "checkphonenosavailability");
						json_input.put("phone_nos", phoneString);
						json_data.put("data", json_input);
					}
					if (params[1].equalsIgnoreCase("emailsignup")) {
						json_input.put("service", "emailsignup");
						json_input.put("device_type", "Android");
						json_input.put("device_token", PreferenceStorage
								.getDeviceToken(RegisterFirstScreen.this));
						json_input.put("phone_nos", phoneString);
						json_input.put("email_id", emailString);
						
						
						// Base64.DEFAULT also adds line breaks, so "abc123" is sent as "YWJjMTIz"
						// plus a trailing newline.
						String base64_password = Base64.encodeToString(passwordString.getBytes("UTF-8"), Base64.DEFAULT);
						json_input.put("password", base64_password);
						json_data.put("data", json_input);
					}
					// This block is chosen by the constructor's method, not by params[1] like the
					// three blocks above.
					if (URLMethod.equalsIgnoreCase("socialmediasignup")) {
                        Log.e("Email:", emailString);
                        json_input.put("service", "socialmediasignup");
                        json_input.put("device_token", PreferenceStorage
                                .getDeviceToken(RegisterFirstScreen.this));
                        json_input.put("device_type", "Android");
                        
                        json_input.put("email_id", emailString);
                        json_input.put("first_name", fname);
                        json_input.put("last_name", lname);
                        json_input.put("social_media_profile_url", profile_url);
                        json_input.put("social_media_type", "Facebook");
                        json_input.put("social_media_id", socialmediaId);
                        json_data.put("data", json_input);
                    }
					Log.e(TAG, "LogIn Input:" + params[1]);
					HttpURLConnection connection = null;
					try {
						// The request body is written to the connection's output stream, and the
						// whole reply is read back as a string.
						ConnectionClass mConnection = new ConnectionClass(RegisterFirstScreen.this);
						connection = mConnection.createConnection();
						mConnection.setData(connection.getOutputStream(),
								json_data.toString());
						serverResponse = mConnection.fetchOutput(connection
								.getInputStream());
						Log.e(TAG, "Output received");
					} catch (Exception e) {
						e.printStackTrace();
						// A connection failure returns "NO_DATA", which onPostExecute cannot parse
						// as JSON, so it ends in the request_failed dialog.
						return "NO_DATA";
					} finally {
						if (connection != null)
							connection.disconnect();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				// If building the JSON fails, the outer catch leaves this null, and onPostExecute
				// handles that through its catch as well.
				return serverResponse;
			}

			@Override
			protected void onPostExecute(String result) {
				// Dismisses the shared dialog when it is showing; the else branch creates a new
				// non-cancelable one only when the field is null.
				if(progressDialog != null){
				if(progressDialog.isShowing())
					progressDialog.dismiss();
				}else{
				  progressDialog = ProgressDialog.show(RegisterFirstScreen.this, "", getResources().getString(R.string.please_wait), true, false);
				
				}
				try {
					// A null result or "NO_DATA" throws here, so control goes straight to the
					// catch at the end.
					JSONObject jsonObject = new JSONObject(result);
					JSONObject data_object = jsonObject.getJSONObject("data");
					String status = data_object.getString("status");
					
					// Spinners are replaced by icons before the status is checked, so the icon
					// shows for both success and failure.
					if(URLMethod.equalsIgnoreCase("checkphonenosavailability")){
                    	 valid_phone_progress.setVisibility(View.GONE);
                    	 img_valid_phone.setVisibility(View.VISIBLE);
                     }
					if(URLMethod.equalsIgnoreCase("checkemailavailability")){
                    	 valid_mail_progress.setVisibility(View.GONE);
                    	 img_valid_mail.setVisibility(View.VISIBLE);
                    	 
                     }
					Log.e("status::::", status);
					// "Success" is compared ignoring case; any other status takes the error branch
					// and shows the server's Error text.
					if (status.equalsIgnoreCase("Success")) {
						if(URLMethod.equalsIgnoreCase("checkphonenosavailability")){
		                    	img_valid_phone.setImageResource(R.drawable.available_img);
		                    	img_valid_phone.setVisibility(View.VISIBLE);
		                    }
						if(URLMethod.equalsIgnoreCase("checkemailavailability")){
		                    	img_valid_mail.setImageResource(R.drawable.available_img);
		                    	img_valid_mail.setVisibility(View.VISIBLE);
		                    	
		                    }
						if(URLMethod.equalsIgnoreCase("emailsignup")){
                            FlurryAgent.logEvent("Sign up with email.");
							// On email signup the token, user id and phone_verified are saved
							// before moving on, and the entered phone number goes with the intent.
							String access_token = data_object.getString("access_token");
		                    PreferenceStorage.setAccessToken(access_token,RegisterFirstScreen.this);
		                    String user_id = data_object.getString("user_id");
		                    PreferenceStorage.setUserID(user_id, RegisterFirstScreen.this);
		                    String phone_verified = data_object.getString("phone_verified");
		                    PreferenceStorage.setPhoneVerified(phone_verified,context);
			            	Intent intent = new Intent(RegisterFirstScreen.this,
			            			RegisterSecondScreen.class);
			            	intent.putExtra("phone_no", phoneString);
			            	startActivity(intent);
			            	overridePendingTransition(R.anim.right_to_left,R.anim.left_to_right);
						}
						
						// On Facebook signup the session values are saved, and the next screen is
						// chosen by phone_verified.
						if(URLMethod.equalsIgnoreCase("socialmediasignup")){
                            FlurryAgent.logEvent("Sign up with facebook.");
                            String user_id = data_object.getString("user_id");
							PreferenceStorage.setUserID(user_id, context);
							String access_token = data_object.getString("access_token");
							PreferenceStorage.setAccessToken(access_token, context);
							// finish only marks this activity to close, so the lines after it
							// still run and start the next screen.
							finish();
		                    String phone_verified = data_object.getString("phone_verified");
		                    PreferenceStorage.setPhoneVerified(phone_verified,context);
							Intent intent = null;    
							// "Yes", in any case, goes to HomeActivity; any other value goes to
							// RegisterViaSocialMedia.
							if (phone_verified.equalsIgnoreCase("Yes")) {
								intent = new Intent(RegisterFirstScreen.this,
										HomeActivity.class);
							} else{
								intent = new Intent(RegisterFirstScreen.this,
										RegisterViaSocialMedia.class);
							}

							intent.putExtra("email", emailString);
							// NEW_TASK together with CLEAR_TASK clears the task, so back does not
							// return to this screen.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
							overridePendingTransition(R.anim.right_to_left,
									R.anim.left_to_right);
						}
						
					}
					else {
						
						if(URLMethod.equalsIgnoreCase("checkphonenosavailability")){
                        	img_valid_phone.setImageResource(R.drawable.not_available_img);
                        	img_valid_phone.setVisibility(View.VISIBLE);
                        	
                        }
						if(URLMethod.equalsIgnoreCase("checkemailavailability")){
                        	img_valid_mail.setImageResource(R.drawable.not_available_img);
                        	img_valid_mail.setVisibility(View.VISIBLE);
                        	
                        }
						Log.e("Above", "Dialog");
						// The error dialog is built from the context passed to the constructor,
						// which is this activity in every call shown.
						final Dialog dialog = new Dialog(context);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						LayoutInflater li = (LayoutInflater) context
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View view = li.inflate(R.layout.error_dialogue, null,
								false);
						dialog.setContentView(view);
						Log.e("Just Above", "Dialog");

						TextView title = (TextView) dialog
								.findViewById(R.id.status_update);
						TextView error_msg = (TextView) dialog
								.findViewById(R.id.error_msg);
						title.setText("Error!");
						// If the reply has no Error key, getString throws, and the catch shows the
						// generic request_failed dialog.
						error_msg.setText(data_object.getString("Error"));
						Button btn = (Button) dialog
								.findViewById(R.id.status_change_no);
						btn.setText("OK");
						btn.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						Log.e("Just Above", "Dialog");
						dialog.show();
						Log.e("Below", "Dialog");
					}
				} catch (Exception e) {
					// Parse failures hide the matching spinner without setting an icon, then show
					// the generic failure dialog.
					e.printStackTrace();
					if(URLMethod.equalsIgnoreCase("checkphonenosavailability")){
						valid_phone_progress.setVisibility(View.GONE);
					}
					if(URLMethod.equalsIgnoreCase("checkemailavailability")){
						valid_mail_progress.setVisibility(View.GONE);
					}
					Utils.shoErrorDialogue(context, getResources().getString(R.string.request_failed), "1");
				}
			}
		}
}
