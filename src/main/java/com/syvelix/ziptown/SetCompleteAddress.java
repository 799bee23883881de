/*
 * Collects the flat or house number, building name, landmark and contact name for a pickup or
 * delivery address picked on another screen, then sends the user on. onCreate fills the fields and
 * coordinates from the launching intent, and onResume sets the header and its Next or Done button.
 * callDone checks the entries and then does one of three things: it returns them as a result when
 * the screen was opened with call_set_location, it sends a pickup on to
 * GooglePlacesAutocompleteActivity as type "drop", or, for a delivery, it looks up the distance,
 * asks the server for a fare and opens LocationSet with everything collected. callEditAddress and
 * onActivityResult let the user swap the base address, which clears the detail fields.
 * Coordinates, addressHousePickup, estimatedTime and distance are shared state read across these
 * steps.
 */
package com.syvelix.ziptown;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.syvelix.ziptown.classes.ConnectionClass;
import com.syvelix.ziptown.utils.HeaderTitle;
import com.syvelix.ziptown.utils.PreferenceStorage;
import com.syvelix.ziptown.utils.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SetCompleteAddress extends AppCompatActivity {
	TextView done, complete_address;
	EditText txtflat_no, txtbuilding_name, txtlandmark;
	/**
	 * "pickup" selects the pickup behaviour everywhere it is compared; any other value, such as
	 * "drop", is handled as a delivery.
	 */
	String type;
	String flat = "", building = "", landmark = "", address = "";
	TextView edit;
	/**
	 * Derived from distance in metres divided by 1000; stays 0 when the pickup coordinates are 0
	 * or the lookup throws.
	 */
	float distance_km;
	/**
	 * Raw string from Utils.getDistanceAndTime, parsed as metres for distance_km and sent
	 * unchanged as google_distance in the fare request.
	 */
	String distance;
	RelativeLayout addressbar;
	/**
	 * Boxed Doubles. The pickup pair is set only when the intent carries an extras bundle, while
	 * the delivery pair always gets a value, defaulting to 0.
	 */
	Double pickUpLat, pickUpLong, deliveryLat, deliveryLongi;
	EditText txtContactName;
	/**
	 * Sent as return_flag in the fare request; nothing in this class changes it from "no".
	 */
	String isReturnDelivery="no";
	String pickupcontactName = "";
	String deliveryContactName = "";


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HeaderTitle.setHeader(getResources().getString(R.string.thanks),
				SetCompleteAddress.this);
		setContentView(R.layout.complete_address);
		txtflat_no = (EditText)findViewById(R.id.flat_no);
		txtbuilding_name = (EditText)findViewById(R.id.building);
		txtlandmark = (EditText)findViewById(R.id.landmark);
		txtContactName=(EditText)findViewById(R.id.contact_name);
		complete_address = (TextView)findViewById(R.id.complete_address);
		addressbar=(RelativeLayout) findViewById(R.id.address_bar);
		edit = (TextView)findViewById(R.id.edit);
		Bundle extras = getIntent().getExtras();
		txtContactName.requestFocus();

		// Fields keep their defaults when there are no extras. The later block still reads
		// delivery coordinates and some strings straight from the intent.
		if (extras != null) {
			type = extras.getString("type");
			flat = extras.getString("Flat");
			building = extras.getString("Building");
			landmark = extras.getString("Landmark");
			address = extras.getString("Address");
			if(extras.getString("pickup_contact_name")!=null) {
				pickupcontactName = extras.getString("pickup_contact_name");
			}
			if(extras.getString("delivery_contact_name")!=null) {
				deliveryContactName = extras.getString("delivery_contact_name");
			}
			estimatedTime = extras.getString("ETA");

			if (flat != null && !flat.trim().isEmpty()) {
				txtflat_no.setText(flat);
			}

			if (building != null && !building.trim().isEmpty()) {
				txtbuilding_name.setText(building);
			}

			if (landmark != null && !landmark.trim().isEmpty()) {
				txtlandmark.setText(landmark);
			}

			// Only the contact name that matches the address type is shown, so a pickup screen
			// never shows the delivery contact.
			if (type.equalsIgnoreCase("pickup")) {
				if (pickupcontactName != null && !pickupcontactName.trim().isEmpty()) {
					txtContactName.setText(pickupcontactName);
				}
			} else if (deliveryContactName != null && !deliveryContactName.trim().isEmpty()) {
				txtContactName.setText(deliveryContactName);
			}
			Log.e("Set Complete", type);
			String s1 = type.substring(0, 1).toUpperCase() + type.substring(1);
			complete_address.setText(address);

			// A missing extra gives 0, and the distance task treats a 0 coordinate as having no
			// pickup point.
			pickUpLat = getIntent().getDoubleExtra("pickupLat", 0);
			pickUpLong = getIntent().getDoubleExtra("pickupLongi", 0);

		}
		// LOCATION, when present, replaces the text that was just set from the Address extra.
		if (getIntent().getStringExtra("LOCATION") != null)
		{
			strdeliveryAddress = getIntent().getStringExtra("LOCATION");
			complete_address.setText(strdeliveryAddress);
		}

		deliveryLat = getIntent().getDoubleExtra("latitude", 0);
		deliveryLongi = getIntent().getDoubleExtra("longitude", 0);

		// These re-reads overwrite only when the extra exists. addressHousePickup is set only here
		// and in callDone.
		if(getIntent().getStringExtra("type")!=null){
			type=getIntent().getStringExtra("type");
		}

		if(getIntent().getStringExtra("Address")!=null){
			address=getIntent().getStringExtra("Address");
		}

		if(getIntent().getStringExtra("address_pickup_house")!=null){
			addressHousePickup=getIntent().getStringExtra("address_pickup_house");
		}

		if(getIntent().getStringExtra("ETA")!=null){
			estimatedTime=getIntent().getStringExtra("ETA");
		}

		// Enter or the IME Done action on the building field submits just like the header button.
		// Returning false leaves the event to default handling too.
		txtbuilding_name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				boolean handled = false;
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
						|| actionId == EditorInfo.IME_ACTION_DONE) {
					callDone();
				}
				return handled;
			}
		});

		// Same submit shortcut for the landmark field, the last input.
		txtlandmark.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				boolean handled = false;
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
						|| actionId == EditorInfo.IME_ACTION_DONE) {
					callDone();
				}
				return handled;
			}
		});
	}

	/**
	 * The header is rebuilt on every resume because onActivityResult can change type, which drives
	 * the title and button label.
	 */
	protected void onResume() {
		super.onResume();
		String headerName;
		if(type.equalsIgnoreCase("pickup"))
		{
			headerName="Pickup Address";
		}
		else
		{
			headerName="Delivery Address";
		}
		View view= HeaderTitle.setHeader(headerName,
				SetCompleteAddress.this);
		ImageButton info=(ImageButton)view.findViewById(R.id.info);
		info.setVisibility(View.GONE);

		done = (TextView)view.findViewById(R.id.rating_done);
		// A pickup shows Next because a delivery address step follows; a delivery shows Done.
		if(type.equalsIgnoreCase("pickup"))
		{
			done.setText(getResources().getString(R.string.next_caps));
		}
		else
		{
			done.setText(getResources().getString(R.string.done_caps));
		}
		done.setVisibility(View.VISIBLE);

		// With enable_edit false the label is forced to Done and the edit link is hidden.
		// callEditAddress checks the same flag, so tapping the address bar then does nothing.
		boolean enableEdit=getIntent().getBooleanExtra("enable_edit",true);
		if(!enableEdit) {
			done.setText(getResources().getString(R.string.done_caps));
			edit.setVisibility(View.GONE);
		}else {
			edit.setVisibility(View.VISIBLE);
		}
		done.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				callDone();
			}
		});

		Log.d("SetCompleteAdd","Call:" +type );

		addressbar.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				callEditAddress();
			}
		});

		edit.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				callEditAddress();
			}
		});
	}

	/**
	 * Sends the current entries and pickup coordinates to the place picker so they can come back
	 * with the new address. The result arrives in onActivityResult under LocationSet.DROP_REQ.
	 */
	private void callEditAddress() {
		boolean enableEdit=getIntent().getBooleanExtra("enable_edit",true);
		if(enableEdit) {
			Intent resultIntent = new Intent(SetCompleteAddress.this, GooglePlacesAutocompleteActivity.class);
			resultIntent.putExtra("type", type);
			resultIntent.putExtra("Flat", txtflat_no.getText().toString());
			resultIntent.putExtra("Building", txtbuilding_name.getText().toString());
			resultIntent.putExtra("Landmark", txtlandmark.getText().toString());
			if(type.equalsIgnoreCase("pickup"))
			{
				resultIntent.putExtra("pickup_contact_name", txtContactName.getText().toString());
			}
			else
			{
				resultIntent.putExtra("delivery_contact_name", txtContactName.getText().toString());
			}
			FlurryAgent.logEvent("Destination Address Search.");
			resultIntent.putExtra("pickupLat",pickUpLat);
			resultIntent.putExtra("pickupLongi",pickUpLong);
			resultIntent.putExtra("edit",true);
			startActivityForResult(resultIntent, LocationSet.DROP_REQ);

		}
	}

	private void callDone() {
		// Flat is checked before building, so only one message shows at a time. Landmark and
		// contact name may be empty.
		if (txtflat_no.getText().toString().trim().length()==0)
		{
			Toast.makeText(SetCompleteAddress.this, "Please enter Flat/House No.", Toast.LENGTH_LONG).show();
		}
		else if (txtbuilding_name.getText().toString().trim().length()==0)
		{
			Toast.makeText(SetCompleteAddress.this, "Please enter Building Name", Toast.LENGTH_LONG).show();
		}
		else
		{
			Intent resultIntent = new Intent(SetCompleteAddress.this, GooglePlacesAutocompleteActivity.class);
			resultIntent.putExtra("type", type);
			resultIntent.putExtra("Flat", txtflat_no.getText().toString());
			resultIntent.putExtra("Building", txtbuilding_name.getText().toString());
			resultIntent.putExtra("Landmark", txtlandmark.getText().toString());


			// Set when LocationSet opened this screen to edit an address, so the entries go back
			// as a result instead of moving on.
			boolean calledFromLocationSet=getIntent().getBooleanExtra("call_set_location",false);
			if(calledFromLocationSet)
			{
				if(type.equalsIgnoreCase("pickup"))
				{
					resultIntent.putExtra("pickup_contact_name", txtContactName.getText().toString());
					// Result code 3 for pickup and 4 for delivery lets the caller tell which
					// contact name and address the result holds.
					setResult(3,resultIntent);
				}
				else
				{
					resultIntent.putExtra("delivery_contact_name", txtContactName.getText().toString());
					setResult(4,resultIntent);
				}
				finish();
			}
			else {
				if(type.equalsIgnoreCase("pickup")) {
					// Example: flat "12", building "Rose Court", landmark "Park" gives "12, Rose
					// Court,Park", with a space only after the first comma.
					addressHousePickup = txtflat_no.getText().toString() + ", " + txtbuilding_name.getText().toString() + "," + txtlandmark.getText().toString();
					FlurryAgent.logEvent("Destination Address Search.");
					// Overrides the "type" put above so the picker next collects the delivery
					// address.
					resultIntent.putExtra("type", "drop");
					resultIntent.putExtra("pickupLat", pickUpLat);
					resultIntent.putExtra("pickupLongi", pickUpLong);
					resultIntent.putExtra("Address", address);
					resultIntent.putExtra("address_pickup_house", addressHousePickup);
					resultIntent.putExtra("ETA",estimatedTime);
					resultIntent.putExtra("pickup_contact_name", txtContactName.getText().toString());
					startActivity(resultIntent);
				}else {
					if (Utils.isNetworkAvailable(SetCompleteAddress.this)) {

						// Fills distance and distance_km in the background and skips the lookup
						// when either pickup coordinate is 0. Failures are only printed, so the
						// fields keep their previous values.
						AsyncTask<Void, Void, Void> task=new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								try {
									if (pickUpLat != 0 && pickUpLong != 0) {
										distance = Utils.getDistanceAndTime(SetCompleteAddress.this,
												deliveryLat, deliveryLongi, pickUpLat, pickUpLong);
										Log.e("distance", distance + "..");
										// Example: "2500" becomes 2.5 km.
										distance_km = Float.parseFloat(distance) / 1000;
									}
								} catch (IOException | JSONException e) {
									e.printStackTrace();
								}
								return null;
							}
						}.execute();
						// Starts the calculatefare request. On success onPostExecute opens
						// LocationSet and closes this screen.
						new FareEstimateAsync().execute("https://www.delivery-service.example/APIB");
					} else {
						Utils.shoErrorDialogue(SetCompleteAddress.this,getResources().getString(R.string.network_connection),"1");
					}
				}
			}
		}
	}

	/**
	 * Handles only DROP_REQ results that carry data. closeActivity finishes this screen; anything
	 * else installs the new address.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if(data!=null)
		{
			if (requestCode == LocationSet.DROP_REQ)
			{
				if(data.getBooleanExtra("closeActivity",false)){
					finish();
				}else{
					strdeliveryAddress = data.getStringExtra("LOCATION");
					complete_address.setText(strdeliveryAddress);
					deliveryLat = data.getDoubleExtra("latitude", 0);
					deliveryLongi = data.getDoubleExtra("longitude", 0);
					// The result can switch between pickup and delivery. onResume, which runs
					// after this, relabels the header and button to match.
					type = data.getStringExtra("type");
					// The detail fields belonged to the old address, so they are cleared rather
					// than carried over.
					txtContactName.setText("");
					txtbuilding_name.setText("");
					txtflat_no.setText("");
					txtlandmark.setText("");
					txtContactName.requestFocus();
				}
			}
		}
	}

	private String addressHouseDelivery,addressHousePickup;
	String strdeliveryAddress;
	private String estimatedTime;

	/**
	 * Posts a calculatefare request with both coordinate pairs, then turns the JSON reply into
	 * either the next screen or an error dialog.
	 */
	class FareEstimateAsync extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... url) {
			// Stays null if building the request throws. A failed connection returns "NO_DATA"
			// instead.
			String output = null;
			try {

				// Body shape is {"data": {service, access_token, user_id, coordinates,
				// return_flag, google_distance}}.
				JSONObject json_data = new JSONObject();
				JSONObject json_input = new JSONObject();

				json_input.put("service", "calculatefare");
				json_input.put("access_token", PreferenceStorage.getAccessToken(SetCompleteAddress.this));
				json_input.put("user_id", PreferenceStorage.getUserId(SetCompleteAddress.this));
				json_input.put("source_latitude", pickUpLat);
				json_input.put("source_longitude", pickUpLong);
				json_input.put("destination_latitude", deliveryLat);
				json_input.put("destination_longitude", deliveryLongi);
				json_input.put("return_flag", isReturnDelivery);
				json_input.put("google_distance",distance);
				json_data.put("data", json_input);

				HttpURLConnection httpURLConnection=null;
				try {
					ConnectionClass connectionClass=new ConnectionClass(SetCompleteAddress.this);
					httpURLConnection = connectionClass.createConnection();
					connectionClass.setData( httpURLConnection.getOutputStream(), json_data.toString());
					output = connectionClass.fetchOutput( httpURLConnection.getInputStream());
				} catch (Exception e) {
					e.printStackTrace();
					return "NO_DATA";
				}finally {
					// Runs on success and on failure, so the connection is released either way.
					if(httpURLConnection!=null)
						httpURLConnection.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return output;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// "NO_DATA" or null makes this throw. The catch below logs it and shows the
				// request-failed message, and the screen stays open.
				JSONObject jsonObject = new JSONObject(result);
				Log.e("jsonObject", "" + jsonObject);
				JSONObject data_object = jsonObject.getJSONObject("data");

				// Status is compared case-insensitively. Any other status shows the server's Error
				// text with its ErrorCode.
				if (data_object.getString("status").equalsIgnoreCase("Success")) {
					Log.e("data_object", data_object.toString() + "..");

					String string_basefare=data_object.getString("basic_cost");
					String string_perkm=data_object.getString("per_km_cost");
					String priceValue=data_object.getString("total_cost");
					String multiply_factor=data_object.getString("DISTANCE_NORMALISING_FACTOR_FOR_FARE_CALC");
					String minimum_km=data_object.getString("minimum_km");

					Intent i = new Intent(SetCompleteAddress.this, LocationSet.class);
					// Built the same way as addressHousePickup, from the current delivery entries.
					addressHouseDelivery = txtflat_no.getText().toString() + ", " + txtbuilding_name.getText().toString() + "," + txtlandmark.getText().toString();
					// Key names such as "Lattitude" are used as they stand; LocationSet reads
					// these exact keys.
					i.putExtra("Lattitude", pickUpLat);
					i.putExtra("Longitude", pickUpLong);
					i.putExtra("Address", address);
					i.putExtra("address_pickup_house", addressHousePickup);
					i.putExtra("delivery_address", strdeliveryAddress);
					i.putExtra("address_delivery_house", addressHouseDelivery);
					i.putExtra("delivery_lat", deliveryLat);
					i.putExtra("delivery_long", deliveryLongi);
					i.putExtra("ETA", estimatedTime);
					i.putExtra("delivery_contact_name", txtContactName.getText().toString());
					i.putExtra("pickup_contact_name",pickupcontactName);
					i.putExtra("base_fare",string_basefare);
					i.putExtra("per_km_fare", string_perkm);
					i.putExtra("total_fare", priceValue);
					// Sent in kilometres as text, for example "2.5", while the request carried the
					// raw string.
					i.putExtra("google_distance", "" + distance_km);
					i.putExtra("display_km_rate", "" + data_object.getString("display_per_km_cost"));
					i.putExtra("multiply_factor",""+multiply_factor);
					i.putExtra("minimum_km",""+minimum_km);
					startActivity(i);
					// Finishing keeps this screen out of the back stack once LocationSet opens.
					finish();
				} else {
					Utils.shoErrorDialogue(SetCompleteAddress.this, data_object.getString("Error"), Integer.toString(data_object.getInt("ErrorCode")));
				}
			} catch (Exception e) {
				e.printStackTrace();
				Utils.shoErrorDialogue(SetCompleteAddress.this, getResources().getString(R.string.request_failed), "1");
			}
		}
	}

}
