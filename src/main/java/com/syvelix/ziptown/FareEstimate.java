/*
 * Shows a fare quote for a pickup-to-delivery trip handed over by the launching screen. onCreate
 * reads coordinates, addresses and the return choice from the intent extras into fields, fills the
 * address views and builds a night-charge notice from stored hours. If the network is available it
 * starts FareEstimateAsync, which reads those same fields on a background thread to post a
 * "calculatefare" JSON request. onPostExecute then fills the base, per-km and total fare views or
 * shows an error dialog. The progress dialog created in onCreate is shown before the request and
 * dismissed when it finishes.
 */
package com.syvelix.ziptown;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.syvelix.ziptown.classes.ConnectionClass;
import com.syvelix.ziptown.utils.HeaderTitle;
import com.syvelix.ziptown.utils.PreferenceStorage;
import com.syvelix.ziptown.utils.Utils;

import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class FareEstimate extends AppCompatActivity {

    private static final String TAG = "FareEstimate";
    private TextView priceText;
    private TextView perKm;
    private TextView baseFare;
    /**
     * Written only in onPostExecute, holding the raw "total_cost" string from a successful
     * response.
     */
    private String priceValue;
    TextView fare_estimate_desc;
    private ProgressDialog progressDialog;
    /**
     * Sent as the request's "return_flag" value, so it is always "yes" or "no", mirrored from
     * return_flag in onCreate.
     */
    private String isReturnDelivery="no";

    /**
     * These keep their defaults when the intent has no extras, and the request is still sent with
     * zero coordinates in that case.
     */
    double pickupLat =0.0,pickupLongi=0.0,deliveryLat=0.0,deliveryLongi=0.0;
    String pickupAddress="",delieveryAddress="";
    boolean return_flag=false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HeaderTitle.setHeader(this.getResources().getString(R.string.fare_estimate), this);
        setContentView(R.layout.fare_estimate);
        Utils.setStatusBarColor(FareEstimate.this);

        progressDialog=new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));

        TextView addressPickup = (TextView) findViewById(R.id.address_pickup_txt);
        TextView adressDelivery = (TextView) findViewById(R.id.address_delivery_txt);
        final CheckBox returnDelivery = (CheckBox) findViewById(R.id.return_delivery);
        fare_estimate_desc = (TextView) findViewById(R.id.fare_estimate_desc);
        priceText = (TextView) findViewById(R.id.price_tag);
        baseFare = (TextView) findViewById(R.id.base_fare);
        perKm = (TextView) findViewById(R.id.per_km);
        Button ok = (Button) findViewById(R.id.ok);

         // For a missing key, Bundle returns 0.0 from getDouble, false from getBoolean and null
         // from getString.
         Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pickupLat=extras.getDouble("pickupLat");
            pickupLongi=extras.getDouble("pickupLongi");
            deliveryLat=extras.getDouble("deliveryLat");
            deliveryLongi=extras.getDouble("deliveryLongi");
             pickupAddress=extras.getString("pickupAddress");
             delieveryAddress=extras.getString("deliveryAddress");
             return_flag=extras.getBoolean("isReturnDelivery");

            if(return_flag){
                isReturnDelivery="yes";
                returnDelivery.setChecked(true);
            }
            else{
                isReturnDelivery="no";
                returnDelivery.setChecked(false);
            }
            // The checkbox only displays the choice made on the previous screen; disabling it
            // keeps the shown state equal to the value that is sent.
            returnDelivery.setEnabled(false);



        }
        addressPickup.setText(pickupAddress);
        adressDelivery.setText(delieveryAddress);




        // Stored night hours are parsed as 24-hour "HH" values and re-printed in 12-hour form with
        // a marker, so "22" becomes "10 PM" in an English locale.
        DateFormat df = new SimpleDateFormat("hh a");
        SimpleDateFormat df1 = new SimpleDateFormat("HH");
        // A stored value that fails to parse is printed and skips setText, so the description
        // keeps whatever text it had before.
        try {
            String night_from="", night_to="";
            Date date1 = df1.parse(PreferenceStorage.getNightChargeFrom(FareEstimate.this));
             night_from = df.format(date1);
            Date date2 = df1.parse(PreferenceStorage.getNightChargeTo(FareEstimate.this));
             night_to = df.format(date2);
            fare_estimate_desc.setText("Fare displayed is estimated, actual amount charged will "+System.getProperty("line.separator")+" depend on the final distance travelled."+
                    System.getProperty("line.separator")+"Night charges will be applicable for all requests between "+night_from+" to "+night_to);

        } catch (Exception e) {
            e.printStackTrace();
        }


        // OK only closes the screen; a request still running is not cancelled here.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });


        // Without a network the request never starts: an error dialog with code "1" appears, and
        // the fare views keep their layout text.
        if(Utils.isNetworkAvailable(FareEstimate.this))
            new FareEstimateAsync().execute("https://api.delivery.example/APIB");
        else
            Utils.shoErrorDialogue(FareEstimate.this, getResources().getString(R.string.network_connection),"1");




    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.logEvent("Fare Estimate Screen");
    }



    /**
     * As an inner class it reads the activity's fields and views directly, so onCreate must set
     * them before execute is called.
     */
    class FareEstimateAsync extends AsyncTask<String, String, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The isShowing check stops a second show call on a dialog that is already visible.
            if(progressDialog!=null  && !progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // This stays null if building the JSON fails, and becomes "NO_DATA" if the connection
            // fails. Neither parses in onPostExecute, so both end in its catch, which shows the
            // request-failed message instead of a fare.
            String response = null;
            try {
                //Request Data
                JSONObject json_data=new JSONObject();
                JSONObject json_input=new JSONObject();

                // The request body has the shape {"data":{"service":"calculatefare", ...}}, with
                // the credentials taken from PreferenceStorage.
                json_input.put("service","calculatefare");
                json_input.put("access_token", PreferenceStorage.getAccessToken(FareEstimate.this));
                json_input.put("user_id", PreferenceStorage.getUserId(FareEstimate.this));
                json_input.put("source_latitude", pickupLat);
                json_input.put("source_longitude", pickupLongi);
                json_input.put("destination_latitude", deliveryLat);
                json_input.put("destination_longitude", deliveryLongi);
                json_input.put("return_flag", isReturnDelivery);


                json_data.put("data",json_input);

                // Log the request without the access token
                JSONObject log_input = new JSONObject(json_input.toString());
                log_input.remove("access_token");
                Log.v(TAG, "Fare Estimate Input:" + new JSONObject().put("data", log_input).toString());
                HttpURLConnection httpURLConnection = null;

                try {
                    ConnectionClass connectionClass=new ConnectionClass(FareEstimate.this);
                    httpURLConnection = connectionClass.createConnection();

                    //Write Data
                    connectionClass.setData(httpURLConnection.getOutputStream(), json_data.toString());
                    //Reading Data
                    response= connectionClass.fetchOutput(httpURLConnection.getInputStream());
                    Log.v(TAG, "Fare Estimate Output:" + response);


                } catch (Exception e) {
                    e.printStackTrace();
                    response = "NO_DATA";
                } finally {
                    // Disconnecting in finally releases the connection on both success and
                    // failure.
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
            // The dialog is dismissed before parsing, so it closes on every outcome, including the
            // error paths below.
            if(progressDialog!=null  && progressDialog.isShowing())
                progressDialog.dismiss();

            try {
                JSONObject json_object = new JSONObject(s);
                JSONObject data_object=json_object.getJSONObject("data");
                // The status is compared case-insensitively. A missing "Error" or "ErrorCode" key
                // throws into the catch.
                if(data_object.getString("status").equalsIgnoreCase("Success")){
                    // Each amount is shown as the server's string prefixed with the R.string.rs
                    // currency text, so no number formatting happens on the client.
                    baseFare.setText(getResources().getString(R.string.rs)+data_object.getString("basic_cost"));
                    perKm.setText(getResources().getString(R.string.rs)+data_object.getString("per_km_cost"));
                    priceValue = data_object.getString("total_cost");
                    priceText.setText(getResources().getString(R.string.rs)+priceValue);
                } else {
                    Utils.shoErrorDialogue(FareEstimate.this,data_object.getString("Error"), Integer.toString(data_object.getInt("ErrorCode")));
                }
            } catch (Exception e) {
                e.printStackTrace();
                Utils.shoErrorDialogue(FareEstimate.this, getResources().getString(R.string.request_failed), "1");
            }
        }
    }

}
