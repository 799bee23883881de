/*
 * Home screen with a side drawer whose six rows swap screens into one frame container, under a
 * custom action bar whose menu button opens and closes the drawer. onCreate builds the drawer and
 * the bar, asks for location permission, shows a GPS dialog, and starts a background profile
 * request whose answer fills the drawer header. displayView is the one switch that builds and
 * commits the screen for a position (-1 is the request screen, 0 to 5 are drawer rows) and sets
 * the title and the checked row. Drawer taps, header taps, permission grants and the back key all
 * call displayView. The fields callingAct and mCurrentPosition are shared state: callingAct picks
 * Payment or RateCard for row 2, and mCurrentPosition decides what back does.
 */
package com.syvelix.ziptown;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.syvelix.ziptown.adapters.DrawerListAdapter;
import com.syvelix.ziptown.classes.ConnectionClass;
import com.syvelix.ziptown.classes.GPSDialog;
import com.syvelix.ziptown.infosets.DrawerMenuItem;
import com.syvelix.ziptown.utils.Constants;
import com.syvelix.ziptown.utils.PreferenceStorage;
import com.syvelix.ziptown.utils.Utils;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

public class HomeActivity  extends  AppCompatActivity{
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	// nav drawer title
	private CharSequence mTitle;

	/**
	 * Drawer row labels from R.array.drawer_menu, indexed by position both when the rows are built
	 * and when displayView sets titles, so the array needs at least six entries.
	 */
	private String[] navMenuTitles;


	/**
	 * Holds the request screen built for position -1; displayView commits this field when no other
	 * fragment was chosen.
	 */
	private NewRequestFragment newRequestFragment;
	private TextView title;

	/**
	 * The drawer's content view; every open, close and visibility check targets this view.
	 */
	private RelativeLayout relativeLayout;

	TextView user_name;
	ImageView userPic;
	ImageButton menuButton;

	ProgressDialog progressDialog;
	boolean accessGPS=false;
	/**
	 * "Confirm" only when the launching intent asked for fragment "2". It makes row 2 show Payment
	 * instead of RateCard and lets back finish the activity from there.
	 */
	String callingAct="";
    /**
     * Last position passed to displayView. Case 4 resets it to -1, so after the contact sheet the
     * next back press finishes the activity.
     */
    int mCurrentPosition;





	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_activity);
		Utils.setStatusBarColor(HomeActivity.this);

		navMenuTitles = getResources().getStringArray(R.array.drawer_menu);
		relativeLayout=(RelativeLayout)findViewById(R.id.relative_layout);



		RelativeLayout profile_layout=(RelativeLayout)findViewById(R.id.layout_sub);
		userPic=(ImageView)findViewById(R.id.pic);
		user_name=(TextView)findViewById(R.id.user_name);

		// Only asks for permission here; a later grant reaches onRequestPermissionsResult, which
		// reloads the request screen with displayView(-1).
		checkGPSPermission();

		GPSDialog.gpsUpdatedDialog(this);
		// The request's onPostExecute writes into user_name and userPic, so those views are looked
		// up above before it starts.
		new SetingsAsync(HomeActivity.this, "viewprofile").execute("https://www.service.example/APIB");


		// Icons run parallel to the titles; getResourceId returns -1 for an entry with no
		// resource, and the array is recycled once the rows are built.
		TypedArray navMenuIcons = getResources().obtainTypedArray(R.array.drawer_icon);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.list_drawer);

		ArrayList<DrawerMenuItem> navDrawerItems = new ArrayList<DrawerMenuItem>();

		// Rows are added by index 0 to 5, so the position a click reports is the same number
		// displayView switches on.
		navDrawerItems.add(new DrawerMenuItem(navMenuTitles[0], navMenuIcons.getResourceId(0, -1)));
		navDrawerItems.add(new DrawerMenuItem(navMenuTitles[1], navMenuIcons.getResourceId(1, -1)));
		navDrawerItems.add(new DrawerMenuItem(navMenuTitles[2], navMenuIcons.getResourceId(2, -1)));
		navDrawerItems.add(new DrawerMenuItem(navMenuTitles[3], navMenuIcons.getResourceId(3, -1)));
		navDrawerItems.add(new DrawerMenuItem(navMenuTitles[4], navMenuIcons.getResourceId(4, -1)));
		navDrawerItems.add(new DrawerMenuItem(navMenuTitles[5], navMenuIcons.getResourceId(5, -1)));

		navMenuIcons.recycle();

		DrawerListAdapter adapter = new DrawerListAdapter(HomeActivity.this, navDrawerItems);

		mDrawerList.setAdapter(adapter);

		mDrawerList.setOnItemClickListener(new SlideMenuClickListener());




		// Inflating with the action bar's themed context makes the custom bar pick up the bar's
		// theme rather than the activity's.
		LayoutInflater mInflater = (LayoutInflater) getSupportActionBar().getThemedContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customActionBarView = mInflater.inflate(
				R.layout.actionbar_top, null);
		// The second argument is a mask: of the flags in it, only DISPLAY_SHOW_CUSTOM is turned
		// on, and logo, home, up and title are cleared.
		getSupportActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME
						| ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE
						| ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(customActionBarView,
				new ActionBar.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));


		title=(TextView) customActionBarView.findViewById(R.id.top_txt);

		// menu icon toggles the drawer
		menuButton=(ImageButton)customActionBarView.findViewById(R.id.menu_icon);
		menuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {




				if(mDrawerLayout.isDrawerVisible(relativeLayout)){
					mDrawerLayout.closeDrawer(relativeLayout);
				}else{
	   				mDrawerLayout.openDrawer(relativeLayout);
				}
			}
		});




		getSupportActionBar().setDisplayShowHomeEnabled(false);// show or hide
		// the default
		// home button
		getSupportActionBar().setDisplayShowCustomEnabled(true);// enable
		// customizing
		// this
		// actionbar
		getSupportActionBar().setDisplayShowTitleEnabled(false);// remove/add
		// title

		android.support.v7.app.ActionBar.LayoutParams layout = new android.support.v7.app.ActionBar.LayoutParams(
				android.support.v7.app.ActionBar.LayoutParams.MATCH_PARENT,
				android.support.v7.app.ActionBar.LayoutParams.MATCH_PARENT);

		getSupportActionBar().setCustomView(customActionBarView, layout);

		// The custom view's parent is the support Toolbar; zero content insets let the custom
		// layout reach both edges of the bar.
		Toolbar parent = (Toolbar) customActionBarView.getParent();
		parent.setContentInsetsAbsolute(0, 0);

		// While the drawer is open the custom title shows the app title, and when it closes it
		// shows mTitle again. invalidateOptionsMenu makes the system call onPrepareOptionsMenu.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.menu_icon, R.string.app_title, R.string.app_title) {

			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {
				title.setText(mTitle);
				// calling onPrepareOptionsMenu() to show action bar icons
				invalidateOptionsMenu();
			}

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {

				title.setText(getResources().getString(R.string.app_title));
				// calling onPrepareOptionsMenu() to hide action bar icons
				invalidateOptionsMenu();
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// Only on a fresh start; after a recreation the fragment manager restores the screen that
		// was shown, so nothing is committed here.
		if (savedInstanceState == null) {
			// on first time display view for first nav item
			
			  Log.e("Home",
			  "Activity null");
			  // If a "fragment" extra is present but is not "2", this block commits no screen.
			  if(getIntent()!=null && getIntent().hasExtra("fragment")){
				  

				  if(getIntent().getStringExtra("fragment").equalsIgnoreCase("2")){

					  // Set before displayView(2) so that case 2 builds Payment rather than
					  // RateCard.
					  callingAct="Confirm";

					  displayView(2);
				  }

			  }
			  else{
				  displayView(-1);
			  }

			 

		}
		
		// Tapping the header reopens the request screen, built again from the current intent's
		// extras.
		profile_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				displayView(-1);
			}
		});

	}

	/**
	 * Slide menu item click listener
	 * */
	private class SlideMenuClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {
			// display view for selected nav drawer item

			Handler mHandler = new Handler();
			// The swap runs 270 ms later, so closeDrawers below starts the drawer's closing slide
			// before the transaction runs.
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// A drawer tap is not the confirm flow, so row 2 opens the rate card again.
					callingAct="";
					displayView(position);
					
					

				}
			}, 270);

			
			mDrawerLayout.closeDrawers();

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_splash_screen, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// toggle nav drawer on selecting action bar app icon/title
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		// Handle action bar actions click
		switch (item.getItemId()) {
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/* Called whenever we call invalidateOptionsMenu() */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		mDrawerLayout.isDrawerOpen(relativeLayout);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void setTitle(CharSequence title) {
		// Stores the text without calling super, so it reaches the screen only through direct
		// title.setText calls and onDrawerClosed.
		mTitle = title;

	}

	/**
	 * When using the ActionBarDrawerToggle, you must call it during
	 * onPostCreate() and onConfigurationChanged()...
	 */

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Keeps the drawer toggle's icon state in step with the new configuration.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}


	
	/**
	 * Reuses the error_dialogue layout: the title is set to "Error!", the message to error_data,
	 * and the status_change_no button becomes an OK that only dismisses.
	 */
	public void shoErrorDialogue(final Context context,String error_data){
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.error_dialogue);
		EditText edtphone=(EditText)dialog.findViewById(R.id.reenter_phone);
		TextView title =(TextView)dialog.findViewById(R.id.title);
		TextView error_Message=(TextView)dialog.findViewById(R.id.error_msg);
		title.setText("Error!");
		error_Message.setText(error_data);
		
		Button btn=(Button)dialog.findViewById(R.id.status_change_no);
		btn.setText("OK");
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				
			}
		});
		dialog.show();
	}

	

	/**
	 * Diplaying fragment view for selected nav drawer list item
	 * */
	private void displayView(int position) {
		// update the main content by replacing fragments
		Fragment fragment = null;

        // Recorded before the switch; case 4 overwrites it, and onKeyDown reads it.
        this.mCurrentPosition=position;
        Log.e("Position",""+position);
		// Positions with no case (other than -1 to 5) leave fragment null and end in the error log
		// below.
		switch (position) {
		case -1:

			newRequestFragment=new NewRequestFragment();
			Bundle bun=new Bundle();
			Log.e("in","Home activity");
			// Request details come from one of two sources. With request_assigned_dialog set,
			// driver and location details come from the default SharedPreferences, with
			// coordinates defaulting to "0.0". Otherwise every value is copied straight from the
			// intent extras.
			if(getIntent().getStringExtra("request_assigned_dialog")!=null){
				Log.e("in","first intent");
				bun.putString("request_assigned_dialog",getIntent().getStringExtra("request_assigned_dialog"));
				bun.putString("request_assigned","no");
				bun.putString("requests_id",getIntent().getStringExtra("requests_id"));
				bun.putString("alert",getIntent().getStringExtra("alert"));
				bun.putString("type",getIntent().getStringExtra("type"));
				bun.putString("total_fare",getIntent().getStringExtra("total_fare"));
				bun.putString("payment_type",getIntent().getStringExtra("payment_type"));
				bun.putString("payment_status",getIntent().getStringExtra("payment_status"));
				bun.putString("cancel_charge",getIntent().getStringExtra("cancel_charge"));
				bun.putString("ViewDetails", "No");
				// This branch always marks confirm_request "yes" and ViewDetails "No", whatever
				// the intent held.
				bun.putString("confirm_request", "yes");
				SharedPreferences homePref = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);

				bun.putString("request_id",homePref.getString("request_id", ""));
				bun.putString("driver_id",homePref.getString("driver_id", ""));
				bun.putString("driver_name",homePref.getString("driver_name", ""));
				bun.putString("biography",homePref.getString("biography", ""));
				bun.putString("phone_nos",homePref.getString("driver_phone_nos", ""));
				bun.putString("request_date_time",homePref.getString("request_date_time", ""));
				bun.putString("profile_photo_url",homePref.getString("profile_photo_url", ""));
				bun.putString("pickup_latitude",homePref.getString("pickup_latitude", "0.0"));
				bun.putString("pickup_longitude",homePref.getString("pickup_longitude", "0.0"));
				bun.putString("delivery_latitude",homePref.getString("delivery_latitude", "0.0"));
				bun.putString("delivery_longitude",homePref.getString("delivery_longitude", "0.0"));
				bun.putString("driver_status",getIntent().getStringExtra("driver_status"));
				// return_flag is copied only when present, so the fragment's arguments lack the
				// key entirely rather than holding null.
				if (getIntent().hasExtra("return_flag"))
					bun.putString("return_flag",getIntent().getStringExtra("return_flag"));
				bun.putString("go_payment",getIntent().getStringExtra("go_payment"));

			}

			else{

				Log.e("in"+getIntent().getStringExtra("cancel_charge"),"second intent");
				bun.putString("request_id",getIntent().getStringExtra("request_id"));
				bun.putString("driver_id",getIntent().getStringExtra("driver_id"));
				bun.putString("driver_name",getIntent().getStringExtra("driver_name"));
				bun.putString("biography",getIntent().getStringExtra("biography"));
				bun.putString("phone_nos",getIntent().getStringExtra("phone_nos"));
				bun.putString("profile_photo_url",getIntent().getStringExtra("profile_photo_url"));
				bun.putString("pickup_latitude",getIntent().getStringExtra("pickup_latitude"));
				bun.putString("pickup_longitude",getIntent().getStringExtra("pickup_longitude"));
				bun.putString("delivery_latitude",getIntent().getStringExtra("delivery_latitude"));
				bun.putString("delivery_longitude",getIntent().getStringExtra("delivery_longitude"));
				bun.putString("alert",getIntent().getStringExtra("alert"));
				bun.putString("cancel_charge",getIntent().getStringExtra("cancel_charge"));
				bun.putString("request_date_time",getIntent().getStringExtra("request_date_time"));
				bun.putString("request_status",getIntent().getStringExtra("request_status"));
				bun.putString("payment_type",getIntent().getStringExtra("payment_type"));
				bun.putString("driver_status",getIntent().getStringExtra("driver_status"));
				bun.putString("alert",getIntent().getStringExtra("alert"));
				bun.putString("type",getIntent().getStringExtra("type"));
				bun.putString("total_fare",getIntent().getStringExtra("total_fare"));
				bun.putString("payment_status",getIntent().getStringExtra("payment_status"));
				if (getIntent().hasExtra("return_flag"))
					bun.putString("return_flag",getIntent().getStringExtra("return_flag"));
				
				// Only the extra's presence counts: a confirm_request of "no" in the intent still
				// becomes "yes" here, and only an absent extra gives "no".
				if(getIntent().getStringExtra("confirm_request") == null) {
		 			bun.putString("confirm_request","no");
		 		}

		 		else {
		 			bun.putString("confirm_request","yes");

		 		}

			}
			newRequestFragment.setArguments(bun);
			break;

		case 0:
			fragment = new RequestHistoryFragment();
			break;
		case 1:
			fragment = new RupeeBalanceFragment();
			break;
		case 2:
			// Payment receives "call" = "Confirm" in its arguments; any other callingAct value,
			// including "", gives RateCard.
			if(callingAct.equalsIgnoreCase("Confirm")){
				fragment = new Payment();
				Bundle bundle=new Bundle();
				bundle.putString("call",callingAct);
				fragment.setArguments(bundle);
				
				setTitle("Payment");
				title.setText("Payment");
			}
			else{

				fragment = new RateCard();
			}
			break;
		case 3:
			fragment = new Settings();
			break;
		case 4:
            // Row 4 is a bottom sheet rather than a screen, so fragment stays null and the current
            // screen remains underneath.
            mCurrentPosition=-1;
            final Dialog dialog = new Dialog(HomeActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.call_new_popup_cancel);

			Window window = dialog.getWindow();
			WindowManager.LayoutParams wlp = window.getAttributes();

			// Bottom gravity, a transparent window background and the full display width make the
			// dialog sit as a sheet along the bottom edge.
			wlp.gravity = Gravity.BOTTOM;

			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			wlp.width = getWindowManager().getDefaultDisplay().getWidth();
			window.setAttributes(wlp);

			TextView  customer_email = (TextView) dialog.findViewById(R.id.custome_care_email);
			TextView customer_phone=(TextView)dialog.findViewById(R.id.custome_care_number);
			TextView cancel_button=(TextView)dialog.findViewById(R.id.cancel_dialog);
			cancel_button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					dialog.dismiss();

				}
			});


			customer_email.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				
					// ACTION_SEND goes through a chooser, so the user picks the mail app; the
					// address, subject and body are prefilled.
					Intent i=new Intent(Intent.ACTION_SEND);
					i.setType("plain/text");
					i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "customercare@support.example"});
					i.putExtra(android.content.Intent.EXTRA_SUBJECT, "subject");
					i.putExtra(android.content.Intent.EXTRA_TEXT, "mail body");
					startActivity(Intent.createChooser(i, "Send email using..."));
				}
			});

			customer_phone.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					// ACTION_DIAL only opens the dialer with the number filled in and does not
					// place the call.
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:"+"5550100123"));
					startActivity(intent);

				}
			});

			dialog.show();
			break;
		case 5:
			fragment = new About();
			break;


		default:
			break;
		}

		// The request screen (-1) is kept in the newRequestFragment field, not in fragment. So the
		// replace below runs when fragment is set or the position is -1; the contact sheet (4)
		// replaces nothing.
		if (fragment == null && position!=-1) {
			// error in creating fragment

			Log.e("MainActivity", "Error in creating fragment");
		} else {

			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction ft=fragmentManager.beginTransaction();
			// A fragment chosen by the switch is committed; otherwise the only way here is
			// position -1, so the request screen field is used.
			if(fragment!=null)
				ft.replace(R.id.frame_container, fragment).commit();
			else
		 		ft.replace(R.id.frame_container, newRequestFragment).commit();

			// Highlight the selected item, update the title, and close the drawer
			if(position==-1){
				mDrawerList.setItemChecked(position, true);
				mDrawerList.setSelection(position);

				Log.e("Title", "setting..");
				// The request screen always carries the app title in both the custom view and
				// mTitle.
				title.setText(getResources().getString(R.string.app_title));
				setTitle(getResources().getString(R.string.app_title));
				title.setText(getResources().getString(R.string.app_title));
			}

			else if (position!=4){

				// Payment reached through the confirm flow keeps the "Payment" title instead of
				// the row label at index 2.
				if (position == 2 && callingAct.equalsIgnoreCase("Confirm")) {
					setTitle("Payment");
					title.setText("Payment");
				} else {
					setTitle(navMenuTitles[position]);
					title.setText(navMenuTitles[position]);
				}
				mDrawerList.setItemChecked(position, true);
				mDrawerList.setSelection(position);
				Log.e("title", navMenuTitles[position]);
			}

			// Runs for every committed screen, including the header tap path, so the drawer never
			// stays open over a new screen.
			mDrawerLayout.closeDrawer(relativeLayout);
		}

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (KeyEvent.KEYCODE_BACK == keyCode) {
	    	// The back animation is set before any finish call below.
	    	overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);

            Log.e("KEYDOWN", "" + mCurrentPosition);
            // Back from the request screen (-1), or from Payment opened by the confirm flow, ends the
            // activity. Any other screen first returns to the request screen. In every case
            // super.onKeyDown still runs afterwards.
            if(mCurrentPosition==-1){
				finish();
			}
            else if(getIntent()!=null && getIntent().hasExtra("fragment")
					&& getIntent().getStringExtra("fragment").equalsIgnoreCase("2") && mCurrentPosition==2
					&& callingAct.equalsIgnoreCase("Confirm")){
				finish();
			}

			else
			{


				displayView(-1);
                mCurrentPosition = -1;
				// Returning to the request screen makes the menu button and the action bar visible
				// again.
				menuButton.setVisibility(View.VISIBLE);

				getSupportActionBar().show();


				Fragment fragment=new NewRequestFragment();
				FragmentManager fragmentManager = getSupportFragmentManager();


				getFragmentManager().popBackStack();
				FragmentTransaction ft=fragmentManager.beginTransaction();
				// Besides the replace done in displayView, a second request screen is added on top
				// and recorded in the support back stack as "fragBack".
				ft.add(R.id.frame_container, fragment ).addToBackStack("fragBack").commit();
			}
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}



	private void checkGPSPermission() {
		Log.e("Check","checkGPSPermission");
		// Runtime location permission exists only from Android M on; earlier versions skip the
		// check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			// Asks only when neither fine nor coarse location is granted, and asks only for fine;
			// coarse alone is enough to skip the request.
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
						Constants.REQUEST_PERMISSION_LOCATION);

			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			// Both request codes share one handler, and only the ACCESS_FINE_LOCATION entry of the
			// results is examined.
			case Constants.REQUEST_PERMISSION_LOCATION:
			case Constants.REQUEST_ACCESS_MYLOCATION:{

				// A grant reloads the request screen. A denial asks again at once while the system
				// would still show the dialog; after "don't ask again" the system denies at once, so
				// it is not asked again.
				for (int i = 0; i < permissions.length; i++) {
					String permission = permissions[i];
					int grantResult = grantResults[i];

					if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
						if (grantResult == PackageManager.PERMISSION_GRANTED) {
							//GPs Access Granted. Load Map
							displayView(-1);
						} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
							//GPs Access Denied. Ask again
							ActivityCompat.requestPermissions(this,
									new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
									Constants.REQUEST_PERMISSION_LOCATION);
						}
					}

				}
			}break;
			case Constants.CALL_PHONE:
				// The shown request screen asked; after a recreation it is the one the fragment
				// manager restored, which the newRequestFragment field does not hold.
				getSupportFragmentManager().findFragmentById(R.id.frame_container).onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}


	/**
	 * Background profile request. doInBackground posts a JSON envelope and returns the raw reply,
	 * and onPostExecute parses it on the main thread, saves the profile and fills the drawer
	 * header.
	 */
	class SetingsAsync extends AsyncTask<String, String, String> {
		Context context;
		JSONObject jobject;
		String URLMethod;

		public SetingsAsync(Context mcontext, String uRLMethod) {

			this.context=mcontext;
			URLMethod=uRLMethod;

		}

		public SetingsAsync(Context mcontext, String uRLMethod,
							JSONObject json_data2) {
			this.context=mcontext;
			URLMethod=uRLMethod;
			jobject=json_data2;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Shows the activity's progressDialog only if one exists and is not already up;
			// onPostExecute dismisses it.
			if (progressDialog!=null){
				if(!progressDialog.isShowing()){
					progressDialog.show();
				}
			}

		}

		@Override
		protected String doInBackground(String... uri) {
			String responseString = null;

			try {
				JSONObject json_data = new JSONObject();
				JSONObject json_input = new JSONObject();

				// For "viewprofile" the body is
				// {"data":{"service":"viewprofile","user_id":...,"access_token":...}}; for any
				// other method name json_data stays {}.
				if(URLMethod.equalsIgnoreCase("viewprofile")){
					json_input.put("service", "viewprofile");
					json_input.put("user_id", PreferenceStorage.getUserId(HomeActivity.this));
					json_input.put("access_token", PreferenceStorage.getAccessToken(HomeActivity.this));

					json_data.put("data",  json_input);
				}

				Log.e("View","LogIn Input:"+URLMethod);


				// Making HTTP Request...
				HttpURLConnection httpURLConnection=null;
				ConnectionClass connectionClass;
				try {

					connectionClass=new ConnectionClass(HomeActivity.this);
					httpURLConnection=connectionClass.createConnection();
					// The body is written to the output stream before the input stream is read,
					// since reading the response is what completes the exchange.
					connectionClass.setData(httpURLConnection.getOutputStream(), json_data.toString());

					// Get the response
					responseString=connectionClass.fetchOutput(httpURLConnection.getInputStream());
					Log.e("View","********LogOut Output:***********"
							+ responseString);

				} catch (Exception e) {
					e.printStackTrace();
					// A failed exchange returns "NO_DATA". That string, and the null returned when
					// building the JSON fails, both fail parsing in onPostExecute, so the header
					// stays unchanged.
					return "NO_DATA";
				}finally{
					// The connection is released on both the success and the failure path.
					if(httpURLConnection!=null)
						httpURLConnection.disconnect();
				}


			} catch (Exception e) {
				e.printStackTrace();
			}

			return responseString;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (progressDialog!=null){
				if(progressDialog.isShowing())
					progressDialog.dismiss();
			}

			try {

				JSONObject data_object =null;
				// Expects a reply shaped as {"data":{"status":...}}; a missing "data" or "status"
				// throws and is caught below.
				JSONObject json_object = new JSONObject(result);
				data_object=json_object.getJSONObject("data");


				// "success" in any letter case counts; any other status shows data.Error in a
				// dialog, and a missing Error key throws into the catch instead.
				if(data_object.getString("status").equalsIgnoreCase("Success")){

					if(URLMethod.equalsIgnoreCase("viewprofile")){
						String strProfilePic=data_object.getString("profile_photo_url");
						// Name, email and phone are trimmed before being stored, but the photo URL
						// is stored as received.
						PreferenceStorage.setUserEmail(data_object.getString("email_id").trim(), HomeActivity.this);
						PreferenceStorage.setUserFname(data_object.getString("first_name").trim(), HomeActivity.this);
						PreferenceStorage.setUserLname(data_object.getString("last_name").trim(), HomeActivity.this);
						PreferenceStorage.setUserPhone(data_object.getString("phone_nos").trim(), HomeActivity.this);
						PreferenceStorage.setUserPhoto(strProfilePic,HomeActivity.this);
						user_name.setText(PreferenceStorage.getUserFname(HomeActivity.this)+ " "+PreferenceStorage.getUserLname(HomeActivity.this));
						// Both names empty gives the placeholder "Your Name"; a first name "X"
						// with an empty last name shows "X " with a trailing space.
						if(PreferenceStorage.getUserFname(HomeActivity.this).equalsIgnoreCase("") && PreferenceStorage.getUserLname(HomeActivity.this).equalsIgnoreCase("")){
							user_name.setText("Your Name");
						}
						Log.e("ProfilePic",strProfilePic);
						// Picasso runs only for a non-empty URL, so an empty one leaves the
						// layout's own image in userPic.
						if(!strProfilePic.equalsIgnoreCase("")){
							Picasso.with(HomeActivity.this)
									.load(strProfilePic)
									.into(userPic);
						}
					}


				}else{
					shoErrorDialogue(context,data_object.getString("Error"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}


}
