/*
 * Shows a parcel delivery's fare, pickup wait time and route on a map, then sends the delivery
 * request to the server. onCreate reads coordinates, addresses and fare inputs from the intent
 * extras, works out the final fare and duration (doubled for a return trip), and starts a
 * background distance lookup. onResume asks the server for the nearest driver through
 * MakeRequestAsync, and every server reply then calls initializeMap, which fetches directions so
 * that onPolyLineComplted can draw the route. The confirm button sends a "makearequest" call built
 * from the same activity fields; on success collectRequestData saves the driver data and opens
 * HomeActivity. The progressDialog field is shared by route plotting and both server calls.
 */
package com.syvelix.ziptown;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.syvelix.ziptown.classes.ConnectionClass;
import com.syvelix.ziptown.classes.MapDirectionClass;
import com.syvelix.ziptown.utils.Constants;
import com.syvelix.ziptown.utils.HeaderTitle;
import com.syvelix.ziptown.utils.PreferenceStorage;
import com.syvelix.ziptown.utils.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MapDirectionInterface, so the finished route comes back through onPolyLineComplted.
 */
public class ConfirmRequest extends AppCompatActivity implements MapDirectionClass.MapDirectionInterface {

    private static final String TAG = "ConfirmRequest";
    /**
     * Filled from the intent extras, where a missing key reads as 0.0; the background distance
     * lookup treats a 0 pickup coordinate as absent. The error dialog in onPostExecute can
     * overwrite all four with server values.
     */
    Double pickupLat, pickupLongi, deliveryLat, deliveryLongi;
    Button pay_btn, card_button;
    private GoogleMap mGoogleMap;

    private ProgressDialog progressDialog;

    /**
     * parcelDetalisString is set only by the confirm handler, just before the "makearequest" task
     * reads it.
     */
    String pickupAddress = "", delieveryAddress = "", pickUp_contactName = "", delivery_contactName = "", parcelDetalisString;
    TextView text_totalfare, pickUpEstimateTime;
    EditText parcelDetails;
    /**
     * Raw fare strings from the extras: a return trip parses base_fare and per_km_fare as floats,
     * while a one-way trip uses total_fare unchanged; display_km_rate is only shown in the fare
     * dialog.
     */
    String base_fare = "", per_km_fare = "", total_fare = "", display_km_rate = "";
    LinearLayout lin_fare_click;
    ImageView img_info;
    /**
     * "yes" or "no", sent as return_flag and forwarded to HomeActivity; a server reply can replace
     * it.
     */
    String isReturnDelivery = "no", requestImage = "";
    boolean return_flag = false;
    RelativeLayout relative;
    /**
     * Builds the directions URL in initializeMap and supplies the distance used for the zoom
     * level.
     */
    private MapDirectionClass parser;

    String string_perkm, string_basefare;
    String priceValue;
    /**
     * who_pay is the label on pay_btn and pay_string is the value sent as pay_at; the pay dialog
     * always changes both together. fare_final is both displayed and sent as display_fare.
     */
    String who_pay = "Pay at pickup", pay_string = "pickup", multiply_factor, minimum_km, fare_final = "";

    /**
     * Starts as the google_distance extra and, for a return trip, is replaced by the adjusted
     * distance used to compute the fare.
     */
    float distance_km;
    /**
     * Set by the background lookup in onCreate and sent as google_distance with the confirm
     * request.
     */
    String distance;
    /**
     * Kept as text; it holds Constants.jsonObjecttime, doubled for a return trip.
     */
    String duration;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared header comes with an info button that this screen hides.
        View view = HeaderTitle.setHeader(getResources().getString(R.string.request), ConfirmRequest.this);
        ImageButton info = (ImageButton) view.findViewById(R.id.info);
        info.setVisibility(View.GONE);
        setContentView(R.layout.confrim_request);
        parcelDetails = (EditText) findViewById(R.id.parcel_details);
        Utils.setStatusBarColor(ConfirmRequest.this);

        //progressbar for loading
        progressDialog = new ProgressDialog(ConfirmRequest.this);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        //map component
        parser = new MapDirectionClass(ConfirmRequest.this);
        text_totalfare = (TextView) findViewById(R.id.text_totalfare);
        pickUpEstimateTime = (TextView) findViewById(R.id.pickup_estimated_time);
        card_button = (Button) findViewById(R.id.card_btn);
        img_info = (ImageView) findViewById(R.id.img_info);
        relative = (RelativeLayout) findViewById(R.id.relative);
        lin_fare_click = (LinearLayout) findViewById(R.id.lin_fare_click);

        pay_btn = (Button) findViewById(R.id.pay_btn);
        Button confirm = (Button) findViewById(R.id.confirm);
        pay_btn.setText(who_pay);
        // Without extras, every field keeps its default.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            pickupLat = extras.getDouble("pickupLat");
            pickupLongi = extras.getDouble("pickupLongi");
            deliveryLat = extras.getDouble("deliveryLat");
            deliveryLongi = extras.getDouble("deliveryLongi");
            pickupAddress = extras.getString("pickupAddress");
            delieveryAddress = extras.getString("deliveryAddress");
            base_fare = extras.getString("base_fare");
            per_km_fare = extras.getString("per_km_fare");
            total_fare = extras.getString("total_fare");
            // google_distance must be a numeric string, because Float.parseFloat throws on null or
            // non-numeric text and that ends onCreate.
            distance_km = Float.parseFloat(extras.getString("google_distance"));
            display_km_rate = extras.getString("display_km_rate");
            multiply_factor = extras.getString("multiply_factor");
            minimum_km = extras.getString("minimum_km");
            Log.e("fare_object", base_fare + "...." + per_km_fare + "...." + total_fare + "...." + distance_km);
            pickUp_contactName = extras.getString("pickup_contact_name");
            delivery_contactName = extras.getString("delivery_contact_name");
            // The request image comes from a static field on LocationSet, not from the extras.
            requestImage = LocationSet.requestImage;
            return_flag = extras.getBoolean("return_flag");
            if (return_flag) {
                isReturnDelivery = "yes";
            } else {
                isReturnDelivery = "no";
            }

            // This first ETA comes from the extras; a successful nearest-driver reply replaces it.
            pickUpEstimateTime.setText(getResources().getString(R.string.pick_up_in) + " " + extras.getString("ETA"));


        }

        // Return-trip fare: the distance is scaled by multiply_factor and doubled, then raised to
        // minimum_km if it falls below it. Example: distance 10, factor 1.2, minimum 5 gives km
        // 24; with base 50 and 8 per km the fare is 50 + 8 × 24 = 242, shown as "242". With
        // distance 1 the product is 2.4, so 5 km is used and the fare is 90.
        if (isReturnDelivery.equalsIgnoreCase("yes")) {

            float km = Float.parseFloat(multiply_factor) * distance_km * 2;
            if (km < Float.parseFloat(minimum_km)) {
                distance_km = Float.parseFloat(minimum_km);
            } else {
                distance_km = km;
            }
            Float fare_tobe = Float.parseFloat(base_fare) + Float.parseFloat(per_km_fare) * distance_km;
            // Math.round turns the float fare into a whole number before it becomes text.
            fare_final = "" + Math.round(fare_tobe);
            // Constants.jsonObjecttime must be an integer string; for example "600" becomes
            // "1200".
            int duration_sec = Integer.parseInt(Constants.jsonObjecttime) * 2;
            duration = "" + duration_sec;


        } else {
            // One-way trip: the server-computed total_fare and the stored time are used as they
            // are, and distance_km keeps the extra's value.
            fare_final = total_fare;
            duration = Constants.jsonObjecttime;
        }
        Log.e("fare_object", base_fare + "...." + per_km_fare + "...." + fare_final + "...." + distance_km);

        text_totalfare.setText(getResources().getString(R.string.rs) + fare_final);

        // Fetches road distance and time off the main thread into the distance field. Delivery is
        // passed first and pickup second, and nothing is posted back to the UI.
        if (Utils.isNetworkAvailable(ConfirmRequest.this)) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // Skipped when either pickup coordinate is 0, which is the value a missing
                        // extra gives. Lookup failures are only printed, so distance stays null.
                        if (pickupLat != 0 && pickupLongi != 0) {
                            distance = Utils.getDistanceAndTime(ConfirmRequest.this,
                                    deliveryLat, deliveryLongi,
                                    pickupLat, pickupLongi);

                            Log.e("distance", distance + "..");
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return null;
                }


            }.execute();
        } else {
            Utils.shoErrorDialogue(ConfirmRequest.this, getResources().getString(R.string.network_connection), "1");
        }


        // Each pay dialog option dismisses the dialog and sets the label and pay_string as a pair.
        pay_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(ConfirmRequest.this, R.style.Dialog);
                dialog.setContentView(R.layout.dialog_pay);
                dialog.setTitle("Who will pay?");
                final TextView text_atpickup = (TextView) dialog.findViewById(R.id.text_atpickup);
                TextView text_atdriver = (TextView) dialog.findViewById(R.id.text_atdriver);

                text_atpickup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        who_pay = "Pay at pickup";
                        pay_btn.setText(who_pay);
                        pay_string = "pickup";
                    }
                });

                text_atdriver.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        who_pay = "Pay at delivery";
                        pay_btn.setText(who_pay);
                        pay_string = "delivery";

                    }
                });
                dialog.show();
            }

        });
        // The fare row opens the same fare dialog as the info icon by clicking that icon in code.
        lin_fare_click.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                img_info.performClick();
            }
        });
        // The dialog shows base_fare, the display_km_rate rather than per_km_fare, and fare_final,
        // so it matches the fare shown on screen for return trips too.
        img_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog dialog = new Dialog(ConfirmRequest.this, R.style.Dialog);
                dialog.setContentView(R.layout.dialog_estimatefare);
                dialog.setTitle("Fare details");
                Button ok = (Button) dialog.findViewById(R.id.ok);
                TextView priceText = (TextView) dialog.findViewById(R.id.price_tag);
                TextView baseFare = (TextView) dialog.findViewById(R.id.base_fare);
                TextView perKm = (TextView) dialog.findViewById(R.id.per_km);
                baseFare.setText(getResources().getString(R.string.rs) + base_fare);
                perKm.setText(getResources().getString(R.string.rs) + display_km_rate);
                priceText.setText(getResources().getString(R.string.rs) + fare_final);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();

            }

        });

        // Sends the user to HomeActivity with fragment "2" to pick a payment type; onResume reads
        // the choice back when this screen returns.
        card_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConfirmRequest.this, HomeActivity.class);
                intent.putExtra("fragment", "2");
                startActivity(intent);
            }
        });

        // Sends the request only when parcel details are not empty, the network is up and a
        // payment type is stored. A toast or error dialog covers each missing condition.
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This only checks for empty text, so input made of spaces counts as filled.
                if (parcelDetails.getText().toString().equalsIgnoreCase("")) {
                    Toast.makeText(ConfirmRequest.this, getResources().getString(R.string.enter_parcel_details), Toast.LENGTH_LONG).show();
                } else {
                    parcelDetalisString = parcelDetails.getText().toString();
                    if (Utils.isNetworkAvailable(ConfirmRequest.this)) {
                        if (!PreferenceStorage.getPaymentType(ConfirmRequest.this).isEmpty()) {
                            new MakeRequestAsync(ConfirmRequest.this, "makearequest").execute("https://delivery-api.example/APIB");
                        } else {
                            Toast.makeText(ConfirmRequest.this, "Please select Payment Type", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Utils.shoErrorDialogue(ConfirmRequest.this, getResources().getString(R.string.network_connection), "1");

                    }
                }
            }
        });

        // The return flag goes to FareEstimate as a boolean, not as the "yes"/"no" string.
        Button fareEstimate = (Button) findViewById(R.id.fare_estimate);
        fareEstimate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent;
                intent = new Intent(ConfirmRequest.this, FareEstimate.class);
                intent.putExtra("pickupLat", pickupLat);
                intent.putExtra("pickupLongi", pickupLongi);
                intent.putExtra("deliveryLat", deliveryLat);
                intent.putExtra("deliveryLongi", deliveryLongi);
                intent.putExtra("pickupAddress", pickupAddress);
                intent.putExtra("deliveryAddress", delieveryAddress);
                intent.putExtra("isReturnDelivery", return_flag);
                startActivity(intent);
            }
        });

        Button promo_code = (Button) findViewById(R.id.promo_code);
        promo_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConfirmRequest.this, PromoCode.class);
                startActivity(intent);

            }
        });
    }

    /**
     * Does work only while mGoogleMap is null, so the route is requested once. If getMap returns
     * null, a toast is shown and the next call, made after the next server reply, tries again.
     */
    private void initializeMap() {

        LatLng fromPosition = new LatLng(pickupLat, pickupLongi);
        LatLng toPosition = new LatLng(deliveryLat, deliveryLongi);

        if (mGoogleMap == null) {
            mGoogleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
            if (mGoogleMap != null) {
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }

            ArrayList<LatLng> markerPoints = new ArrayList<>();

            if (markerPoints.size() > 1) {
                markerPoints.clear();
                mGoogleMap.clear();
            }
            // Pickup is always index 0 (origin) and delivery is index 1 (destination) for the
            // directions request.
            markerPoints.add(fromPosition);
            // Adding new item to the ArrayList
            markerPoints.add(toPosition);

            // Checks, whether start and end locations are captured. Without a map no route is
            // requested, and the next call tries getMap again.
            if (mGoogleMap != null && markerPoints.size() >= 2) {
                // Reuses the shared progress dialog with a route message; onPolyLineComplted
                // dismisses it.
                if (progressDialog != null) {
                    progressDialog.setMessage("Plotting route...");
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                }
                LatLng origin = markerPoints.get(0);
                LatLng dest = markerPoints.get(1);

                // Getting URL to the Google Directions API
                String url = parser.getDirectionsUrl(origin, dest);

                // The download runs on a second MapDirectionClass created with this activity;
                // parser is used here only to build the URL.
                MapDirectionClass mapDirectionClass = new MapDirectionClass(ConfirmRequest.this);

                // Start downloading json data from Google Directions API
                MapDirectionClass.DownloadTask downloadTask = mapDirectionClass.new DownloadTask();
                downloadTask.execute(url);
            }

            if (mGoogleMap == null) {
                Toast.makeText(getApplicationContext(), "Sorry! unable to create map", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * points is null when no route came back: the dialog is closed and the request-failed message
     * shown. Markers go on the first and last route points, not on the raw pickup and delivery
     * coordinates.
     */
    @Override
    public void onPolyLineComplted(PolylineOptions lineOptions, ArrayList<LatLng> points) {
        if (points == null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Utils.shoErrorDialogue(ConfirmRequest.this, getResources().getString(R.string.request_failed), "1");
            return;
        }
        MarkerOptions markerFromPosition = new MarkerOptions();
        MarkerOptions markerToPosition = new MarkerOptions();

        // The bounds include every route point, so the camera fit covers the whole path. An empty
        // points list would make build throw.
        LatLngBounds.Builder bc = new LatLngBounds.Builder();

        for (LatLng item : points) {
            bc.include(item);
        }

        final LatLngBounds bounds = bc.build();

        LatLng startPoint = new LatLng(pickupLat, pickupLongi);
        markerFromPosition.position(points.get(0));
        markerToPosition.position(points.get(points.size() - 1));

        markerFromPosition.icon(BitmapDescriptorFactory.fromResource(R.drawable.circle));
        markerToPosition.icon(BitmapDescriptorFactory.fromResource(R.drawable.circle));

        // Add new marker to the Google Map Android API V2
        mGoogleMap.addMarker(markerFromPosition);
        mGoogleMap.addMarker(markerToPosition);

        // Utils.getPadding converts the value 100 for this activity, and the bounds update uses
        // that as its edge padding.
        int padding = Utils.getPadding(ConfirmRequest.this,100);
        int bottom_padding = relative.getHeight()+parcelDetails.getHeight()*2;
        Log.e("bottom padding:",""+bottom_padding);
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        mGoogleMap.animateCamera(cu);

        // A second animation follows the bounds fit and sets the final view: it centres on the
        // point about 40% along the route, at a zoom taken from the parser distance. Example: 101
        // points gives 101 / 2.5 = 40.4, cast to index 40; a single point gives index 0.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(points.get((int) (points.size() / 2.5)))
                .zoom(Utils.getZoomLevel(parser))
                .build();
        mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        // The route line is drawn after the camera moves, and the dialog is closed last.
        mGoogleMap.addPolyline(lineOptions);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Runs on every return to this screen, including after the payment picker or PromoCode, so
     * both the payment label and the nearest-driver ETA are refreshed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!PreferenceStorage.getPaymentType(ConfirmRequest.this).isEmpty()) {
            // A stored "Cash" type is shown as stored; any other non-empty type shows a fixed
            // label.
            if (PreferenceStorage.getPaymentType(ConfirmRequest.this).equalsIgnoreCase("Cash")) {
                card_button.setText(PreferenceStorage.getPaymentType(ConfirmRequest.this));
            } else {
                card_button.setText("Paytm Payment");
            }
        } else {
            card_button.setText("Select Payment Type");
        }
        // Exceptions from starting the task are only printed, so the screen stays usable.
        try {
            if (Utils.isNetworkAvailable(ConfirmRequest.this)) {
                new MakeRequestAsync(ConfirmRequest.this, "getnearestdriver").execute("https://delivery-api.example/APIB");
            } else {
                Utils.shoErrorDialogue(ConfirmRequest.this, getResources().getString(R.string.network_connection), "1");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the parser distance to a zoom level: up to 5 gives 14, up to 15 gives 13, up to 25
     * gives 11, and above that gives 9. For example, 12 gives 13.
     */
    private int getZoomLevel() {
        float distance = parser.returnDistance();
        if (distance <= 5) {
            return 14;
        } else if (distance <= 15) {
            return 13;
        } else if (distance <= 25) {
            return 11;
        } else {
            return 9;
        }
    }

    /**
     * Plays the reverse slide animation as the screen closes.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
    }

    /**
     * One task serves two services, chosen by URLMethod: "getnearestdriver" sends pickup
     * coordinates only, and any other value builds the full "makearequest" payload. It reads the
     * activity fields at run time, so the payload holds whatever values they have when the task
     * runs.
     */
    class MakeRequestAsync extends AsyncTask<String, String, String> {
        String URLMethod;
        Context context;

        public MakeRequestAsync(Context mcontext, String method) {
            context = mcontext;
            URLMethod = method;
        }

        /**
         * Shows the shared dialog only if it is not already open, so overlapping tasks use one
         * dialog; the message matches the service.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                if (URLMethod.equalsIgnoreCase("getnearestdriver")) {
                    progressDialog.setMessage(getResources().getString(R.string.please_wait));
                }
                if (URLMethod.equalsIgnoreCase("makearequest")) {
                    progressDialog.setMessage(getResources().getString(R.string.assigning_driver));
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // The result is "NO_DATA" if the connection fails and null if building the payload
            // fails; otherwise it is the server text. Neither of the first two parses in
            // onPostExecute, so both end in its catch, which shows the request-failed message.
            String output = null;
            try {
                // The server expects the call wrapped as {"data": {...}}, with the service name
                // inside.
                JSONObject json_data = new JSONObject();
                JSONObject json_input = new JSONObject();

                if (URLMethod.equalsIgnoreCase("getnearestdriver")) {
                    json_input.put("service", "getnearestdriver");
                    json_input.put("access_token", PreferenceStorage.getAccessToken(context));
                    json_input.put("user_id", PreferenceStorage.getUserId(context));
                    json_input.put("latitude", pickupLat);
                    json_input.put("longitude", pickupLongi);
                    // Looking up the app version can throw, which the outer catch handles by
                    // leaving output null.
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    int versionCode = pInfo.versionCode;
                    json_input.put("app_version", versionCode);
                    json_data.put("data", json_input);
                } else {
                    json_input.put("service", "makearequest");
                    json_input.put("user_id", PreferenceStorage.getUserId(ConfirmRequest.this));
                    json_input.put("access_token", PreferenceStorage.getAccessToken(ConfirmRequest.this));
                    json_input.put("pickup_latitude", pickupLat);
                    json_input.put("pickup_longitude", pickupLongi);
                    json_input.put("pickup_address", pickupAddress);
                    json_input.put("delivery_latitude", deliveryLat);
                    json_input.put("delivery_longitude", deliveryLongi);
                    json_input.put("delivery_address", delieveryAddress);
                    json_input.put("return_flag", isReturnDelivery);
                    json_input.put("parcel_details", parcelDetalisString);
                    json_input.put("pickup_contact_name", pickUp_contactName);
                    json_input.put("delivery_contact_name", delivery_contactName);
                    // The confirm handler has already checked that this stored value is not empty.
                    json_input.put("payment_type", PreferenceStorage.getPaymentType(ConfirmRequest.this));
                    json_input.put("rupee_balance", "No");
                    // These values are sent as strings through concatenation, not as JSON numbers.
                    json_input.put("pay_at", "" + pay_string);
                    json_input.put("display_fare", "" + fare_final);
                    json_input.put("duration", "" +duration );
                    json_input.put("google_distance", ""+distance);
                    // promo_code is always sent: the stored code if the preference key exists,
                    // otherwise an empty string.
                    if (PreferenceStorage.hasKey("promo_code", context)) {
                        json_input.put("promo_code", PreferenceStorage.getPromoCode(context));
                    } else {
                        json_input.put("promo_code", "");
                    }




                }
                json_data.put("data", json_input);
                // Only the service name is logged, not the payload with the access token.
                Log.i(TAG, "makeRequest Input: service=" + URLMethod);

                HttpURLConnection httpURLConnection = null;
                try {
                    // ConnectionClass opens the connection, writes the JSON body, and reads the
                    // reply text. The finally block disconnects even when the catch returns
                    // "NO_DATA".
                    ConnectionClass connectionClass = new ConnectionClass(ConfirmRequest.this);
                    httpURLConnection = connectionClass.createConnection();
                    connectionClass.setData(httpURLConnection.getOutputStream(), json_data.toString());
                    output = connectionClass.fetchOutput(httpURLConnection.getInputStream());
                    Log.i(TAG, "makeRequest Output:" + output);
                } catch (Exception e) {
                    e.printStackTrace();
                    return "NO_DATA";
                } finally {
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return output;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                final JSONObject data_object = new JSONObject(result).getJSONObject("data");
                if (data_object.getString("status").equalsIgnoreCase("Success")) {
                    if (URLMethod.equalsIgnoreCase("getnearestdriver")) {
                        // Only the first nearest_user entry is used. An empty array throws into
                        // the catch, which shows the request-failed message and keeps the ETA
                        // taken from the extras.
                        String pickup_time = data_object.getJSONArray("nearest_user").getJSONObject(0).getString("duration");
                        pickUpEstimateTime.setText(getResources().getString(R.string.pick_up_in) + " " + pickup_time);
                    } else {
                        // A success reply that still carries error_msg shows that message first.
                        // On OK, the server's return flag and coordinates replace the local fields
                        // before collectRequestData reads them; if one key is missing, fields read
                        // before it keep their new values and the rest keep the local ones.
                        if (data_object.has("error_msg")) {
                            final String error_msg = data_object.getString("error_msg");
                            final Dialog dialog = new Dialog(context);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.error_dialogue);
                            EditText text = (EditText) dialog.findViewById(R.id.reenter_phone);
                            TextView title = (TextView) dialog.findViewById(R.id.title);
                            TextView errormsg = (TextView) dialog.findViewById(R.id.error_msg);
                            errormsg.setText(error_msg);
                            Button btn = (Button) dialog.findViewById(R.id.status_change_no);
                            Button button = (Button) dialog.findViewById(R.id.status_update);
                            title.setText("Error!");
                            btn.setText("OK");
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    try {
                                        isReturnDelivery = data_object.getString("return_flag");
                                        pickupLat = data_object.getDouble("pickup_latitude");
                                        pickupLongi = data_object.getDouble("pickup_longitude");
                                        deliveryLat = data_object.getDouble("delivery_latitude");
                                        deliveryLongi = data_object.getDouble("delivery_longitude");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    collectRequestData(data_object);
                                }
                            });
                            dialog.show();
                        } else {
                            collectRequestData(data_object);
                        }
                    }
                } else {
                    // A non-success reply shows its "Error" text. The ErrorCode is passed on only
                    // when it equals "50", otherwise "1"; for example "12" becomes "1". A missing
                    // "Error" key throws into the catch below.
                    Utils.shoErrorDialogue(ConfirmRequest.this, data_object.getString("Error"), data_object.has("ErrorCode") ? (data_object.getString("ErrorCode").equalsIgnoreCase("50") ? data_object.getString("ErrorCode") : "1") : "1");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Utils.shoErrorDialogue(ConfirmRequest.this, getResources().getString(R.string.request_failed), "1");
            } finally {
                // Runs after every reply, success or failure, so the map is set up after the first
                // server response. Map errors are caught so they cannot break the reply handling.
                try {
                    initializeMap();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Keys read without a has() check must all be present: request_id, driver_id, driver_name,
     * biography, phone_nos. cancel_charge and request_date_time are optional and saved as "" when
     * absent. If a required key is missing, getString throws into the catch, which shows the
     * request-failed message. The screen then stays open with no navigation, but the request id
     * and Paytm status written in the first steps are already stored.
     */
    private void collectRequestData(JSONObject data_object) {
        try {
            Intent intent = new Intent(ConfirmRequest.this, HomeActivity.class);
            PreferenceStorage.setReuestId(ConfirmRequest.this, data_object.getString("request_id"));
            PreferenceStorage.setPaytmStatus(ConfirmRequest.this, "Unpaid", data_object.getString("request_id"));
            intent.putExtra("request_id", data_object.getString("request_id"));
            intent.putExtra("driver_id", data_object.getString("driver_id"));
            intent.putExtra("driver_name", data_object.getString("driver_name"));
            intent.putExtra("biography", data_object.getString("biography"));
            intent.putExtra("phone_nos", data_object.getString("phone_nos"));
            String driver_photo = "";
            if (data_object.has("profile_photo_url")) {
                intent.putExtra("profile_photo_url", data_object.getString("profile_photo_url"));
                driver_photo = data_object.getString("profile_photo_url");
            }
            // Checked after profile_photo_url, so driver_profile_photo_url wins for both the extra
            // and the saved photo when both keys exist.
            if (data_object.has("driver_profile_photo_url")) {
                intent.putExtra("profile_photo_url", data_object.getString("driver_profile_photo_url"));
                driver_photo = data_object.getString("driver_profile_photo_url");
            }
            if (data_object.has("cancel_charge")) {
                intent.putExtra("cancel_charge", data_object.getString("cancel_charge"));
                Log.e("Confirm:", data_object.getString("cancel_charge"));
            }
            if (data_object.has("request_date_time")) {
                intent.putExtra("request_date_time", data_object.getString("request_date_time"));
            }
            // Coordinates are passed as strings and may be the server values set in the error
            // dialog.
            intent.putExtra("pickup_latitude", Double.toString(pickupLat));
            intent.putExtra("pickup_longitude", Double.toString(pickupLongi));
            intent.putExtra("delivery_latitude", Double.toString(deliveryLat));
            intent.putExtra("delivery_longitude", Double.toString(deliveryLongi));
            intent.putExtra("alert", "Your driver is on the way.");
            intent.putExtra("request_status", "Pending");
            intent.putExtra("payment_status", "");
            intent.putExtra("confirm_request", "yes");
            intent.putExtra("return_flag", isReturnDelivery);
            // The same required keys are read again here, and the coordinates are saved as doubles
            // along with the "yes" flag.
            PreferenceStorage.saveDriverdata(ConfirmRequest.this, data_object.getString("request_id"), data_object.getString("driver_id"), data_object.getString("driver_name"), data_object.getString("biography"), data_object.getString("phone_nos"), driver_photo, pickupLat, pickupLongi, deliveryLat, deliveryLongi, "yes", data_object.optString("cancel_charge"), data_object.optString("request_date_time"));
            // Clearing the task means back from HomeActivity cannot return to this confirm screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
        } catch (Exception e) {
            e.printStackTrace();
            Utils.shoErrorDialogue(ConfirmRequest.this, getResources().getString(R.string.request_failed), "1");
        }
    }
}
