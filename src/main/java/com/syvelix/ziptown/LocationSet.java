/*
 * Shows a delivery request's pickup and delivery points on a Google Map, asks MapDirectionClass
 * for the driving route between them, and forwards the addresses, fares and return choice to
 * ConfirmRequest. Launch extras fill the coordinate, address-part and fare fields and the address
 * labels. initializeMap() builds the Directions URL and starts a DownloadTask, and
 * onPolyLineComplted() then draws the markers, camera and polyline and appends the route to the
 * static lists. onActivityResult() merges edits from SetCompleteAddress or a location picker into
 * the same fields and requests a new route once all four coordinates are non-zero. onResume() asks
 * for the route again each time the screen returns.
 */
package com.syvelix.ziptown;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.syvelix.ziptown.classes.MapDirectionClass;
import com.syvelix.ziptown.utils.HeaderTitle;
import com.syvelix.ziptown.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class LocationSet extends AppCompatActivity implements MapDirectionClass.MapDirectionInterface, Animation.AnimationListener {

    /**
     * Obtained once in initializeMap; plotCurrentLocation, onPolyLineComplted and captureMapScreen
     * all dereference it.
     */
    private GoogleMap mGoogleMap;
    /**
     * Builds the Directions URL in initializeMap and is handed to Utils.getZoomLevel when the
     * route arrives.
     */
    private MapDirectionClass parser;
    /**
     * Request codes that onActivityResult branches on: 1 and 2 carry a picked location with
     * coordinates, 3 and 4 carry flat, building and landmark parts from SetCompleteAddress.
     */
    public static int DROP_REQ = 2;
    int PICKUP_REQ = 1;
    public static int DELIVERY_COMPLETE_ADDRESS = 4;
    int PICKUP_COMPLETE_ADDRESS = 3;
    /**
     * A value of 0.0 means "not set": the next button, initializeMap and onActivityResult only act
     * on a delivery, or a full route, when these are non-zero.
     */
    double pickupLat = 0.0;
    double pickupLongi = 0.0;
    double deliveryLat = 0.0;
    double deliveryLongi = 0.0;
    private static final int INTERVAL = 10000;
    /**
     * Replaced by the whole route list each time onPolyLineComplted runs.
     */
    List<LatLng> listPoint;
    String strpickupAddress = "";
    Button next;
    /**
     * Static and reset in onCreate; onPolyLineComplted appends to them without clearing, so a
     * second route in the same activity adds its points after the first.
     */
    public static ArrayList<Double> latArray;
    public static ArrayList<Double> longArray;
    CheckBox returndelivery;
    /**
     * Mirrors the return-delivery checkbox; it picks the analytics event and is sent to
     * ConfirmRequest.
     */
    boolean return_flag = false;
    /**
     * Set by the map-loaded callback, the same moment the delivery row becomes tappable.
     */
    boolean isMapLoaded = false;
    int i = 0;
    private boolean threadStart = true;
    private boolean threadRequestStart = true;
    boolean isTrack = true;
    float oldbearing = 0;

    TextView deliveryAddress;
    boolean delivery_address_set = false;
    boolean delivery_address_search = false;
    /**
     * Address parts; the next button requires a non-blank flat and building for both ends, and the
     * landmark is optional.
     */
    String picupkFlat = "";
    String pickupBuilding = "";
    String pickupOther = "";
    String deliveryFlat = "";
    String deliveryBuilding = "";
    String deliveryOther = "";
    String strdeliveryAddress = "";
    String strPickUpContactName = "";
    String strDeliveryContactName = "";
    Marker marker;
    RelativeLayout layout1, layout5;

    TextView pickupAddress, pickup_full_address, delivery_full_address;
    ImageView addresss_icon;

    /**
     * Fare values arrive as strings in the launch extras and go to ConfirmRequest unchanged.
     */
    String base_fare = "";
    String per_km_fare = "";
    String total_fare = "";
    String distance = "";
    String display_km_rate = "";
    String minimum_km = "";
    String multiply_factor = "";

    /**
     * Shared by initializeMap, which shows it before a route request, and onPolyLineComplted,
     * which dismisses it.
     */
    ProgressDialog progressDialogue;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The header view carries the close button, so it is looked up through this view rather
        // than the activity.
        View view = HeaderTitle.setHeader(getResources().getString(R.string.request), LocationSet.this);
        setContentView(R.layout.location_set);
        Utils.setStatusBarColor(LocationSet.this);

        progressDialogue = new ProgressDialog(LocationSet.this);
        progressDialogue.setMessage("Plotting Route...");


        pickupAddress = (TextView) findViewById(R.id.address_pickup_txt);
        pickup_full_address = (TextView) findViewById(R.id.pickup_full_addr);
        delivery_full_address = (TextView) findViewById(R.id.delivery_full_addr);
        deliveryAddress = (TextView) findViewById(R.id.address_delivery_txt);
        returndelivery = (CheckBox) findViewById(R.id.return_delivery);
        TextView txtETA = (TextView) findViewById(R.id.pickup_estimated_time);

        addresss_icon = (ImageView) findViewById(R.id.address_delivery_icon);


        parser = new MapDirectionClass(this);

        layout1 = (RelativeLayout) findViewById(R.id.relative_one);
        layout5 = (RelativeLayout) findViewById(R.id.relative_five);

        RelativeLayout pickup = (RelativeLayout) findViewById(R.id.pickup_layout);
        final RelativeLayout drop = (RelativeLayout) findViewById(R.id.delivery_layout);
        // The delivery row stays disabled until onMapLoaded enables it.
        drop.setEnabled(false);

        next = (Button) findViewById(R.id.next);

        ImageButton close = (ImageButton) view.findViewById(R.id.close);
        close.setVisibility(View.VISIBLE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCall();
            }
        });

        // Fresh lists per creation; onPolyLineComplted fills them.
        latArray = new ArrayList<Double>();
        longArray = new ArrayList<Double>();
        listPoint = new ArrayList<LatLng>();


        // Runs before the extras are read, so deliveryLat is still 0.0 and this call only obtains
        // the map; the first route request comes from onResume, which follows onCreate.
        try {
            // Loading map
            initializeMap();
        } catch (Exception e) {
            e.printStackTrace();
        }


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pickupLongi = extras.getDouble("Longitude");
            pickupLat = extras.getDouble("Lattitude");
            strpickupAddress = extras.getString("Address");
            strPickUpContactName = extras.getString("pickup_contact_name");
            strDeliveryContactName = extras.getString("delivery_contact_name");

            base_fare = extras.getString("base_fare");
            per_km_fare = extras.getString("per_km_fare");
            total_fare = extras.getString("total_fare");
            distance = extras.getString("google_distance");
            display_km_rate = extras.getString("display_km_rate");
            multiply_factor = extras.getString("multiply_factor");
            minimum_km = extras.getString("minimum_km");

            Log.e("Address: " + extras.getString("pickup_contact_name"), "Delivery: " + extras.getString("delivery_contact_name"));

            if (picupkFlat.trim().length() != 0 && pickupBuilding.trim().length() != 0 ) {
                if (pickupOther.trim().length() != 0) {
                    pickupAddress.setText(picupkFlat + "," + pickupBuilding + "," + pickupOther + "," + strpickupAddress);
                } else {
                    pickupAddress.setText(picupkFlat + "," + pickupBuilding + "," + strpickupAddress);
                }
            }

            if (!deliveryAddress.getText().toString().equalsIgnoreCase(getResources().getString(R.string.set_delivery_address))) {
                if (deliveryFlat.trim().length() != 0 && deliveryBuilding.trim().length() != 0) {
                    if (deliveryOther.trim().length() != 0) {
                        deliveryAddress.setText(deliveryFlat + "," + deliveryBuilding + "," + deliveryOther + "," + strdeliveryAddress);
                    } else {
                        deliveryAddress.setText(deliveryFlat + "," + deliveryBuilding + "," + strdeliveryAddress);
                    }
                }

                if (strDeliveryContactName.trim().length() != 0) {
                    deliveryAddress.setText(strDeliveryContactName + "," + pickupAddress.getText().toString());
                }
            }

            // Label is the house string, a space, then the street, e.g. "12,Rose Court" and "Main
            // St" give "12,Rose Court Main St"; a contact "Reception" makes it "Reception,12,Rose
            // Court Main St".
            pickupAddress.setText(extras.getString("address_pickup_house") + " " + strpickupAddress);
            if (strPickUpContactName.trim().length() != 0) {
                pickupAddress.setText(strPickUpContactName + "," + pickupAddress.getText().toString());
            }

            // The house string must contain at least one comma because index 1 is read directly;
            // "12,Rose Court,Near Park" gives flat "12", building "Rose Court", landmark "Near
            // Park", and a landmark is taken only when there are exactly three parts.
            String[] splitAddressPickup = getIntent().getStringExtra("address_pickup_house").split(",");

            picupkFlat = splitAddressPickup[0];
            pickupBuilding = splitAddressPickup[1];
            if (splitAddressPickup.length == 3)
                pickupOther = splitAddressPickup[2];

            String[] splitAddressDelivery = getIntent().getStringExtra("address_delivery_house").split(",");
            deliveryFlat = splitAddressDelivery[0];
            deliveryBuilding = splitAddressDelivery[1];
            if (splitAddressDelivery.length == 3)
                deliveryOther = splitAddressDelivery[2];

            // Delivery coordinates fall back to 0.0 when absent, which leaves routing off until a
            // delivery point is set.
            deliveryLat = extras.getDouble("delivery_lat");
            deliveryLongi = extras.getDouble("delivery_long");
            strdeliveryAddress = extras.getString("delivery_address");
            deliveryAddress.setText(extras.getString("address_delivery_house") + " " + strdeliveryAddress);
            if (strDeliveryContactName.trim().length() != 0) {
                deliveryAddress.setText(strDeliveryContactName + "," + deliveryAddress.getText().toString());
            }

            // Depends on mGoogleMap having been fetched by initializeMap above.
            plotCurrentLocation();
            txtETA.setText(getResources().getString(R.string.pick_up_in) + " " + extras.getString("ETA"));
        }


        // The delivery row is enabled only after tiles load, so the user cannot open the delivery
        // editor before the map is ready.
        mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

            @Override
            public void onMapLoaded() {
                Log.e("map", "loaded");
                isMapLoaded = true;
                drop.setEnabled(true);
            }
        });


        // Opens SetCompleteAddress with the current pickup parts; its result returns under
        // PICKUP_COMPLETE_ADDRESS.
        pickup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent i = new Intent(LocationSet.this, SetCompleteAddress.class);
                i.putExtra("type", "pickup");
                i.putExtra("Flat", picupkFlat);
                i.putExtra("Building", pickupBuilding);
                i.putExtra("Landmark", pickupOther);
                i.putExtra("Address", strpickupAddress);
                i.putExtra("pickup_contact_name", strPickUpContactName);
                i.putExtra("call_set_location", true);
                i.putExtra("Name", strPickUpContactName);
                i.putExtra("enable_edit", false);
                startActivityForResult(i, PICKUP_COMPLETE_ADDRESS);
            }
        });


        // The street sent is the launch intent's delivery_address, not strdeliveryAddress, which a
        // DROP_REQ result can replace.
        drop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent i = new Intent(LocationSet.this, SetCompleteAddress.class);
                i.putExtra("type", "drop");
                i.putExtra("Flat", deliveryFlat);
                i.putExtra("Building", deliveryBuilding);
                i.putExtra("Landmark", deliveryOther);
                i.putExtra("Address", getIntent().getStringExtra("delivery_address"));
                i.putExtra("delivery_contact_name", strDeliveryContactName);
                i.putExtra("call_set_location", true);
                i.putExtra("Name", strDeliveryContactName);
                i.putExtra("enable_edit", false);
                startActivityForResult(i, DELIVERY_COMPLETE_ADDRESS);
            }
        });


        // Checks run in order: label still showing the placeholder, then zero delivery
        // coordinates, then blank pickup flat or building, then blank delivery flat or building;
        // only when all pass is ConfirmRequest started.
        next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (deliveryAddress.getText().toString().equalsIgnoreCase(getResources().getString(R.string.set_delivery_address))) {
                    Toast.makeText(LocationSet.this, "Please set Delivery Address", Toast.LENGTH_LONG).show();
                } else if (deliveryLat != 0.0 && deliveryLongi != 0.0) {
                    if (picupkFlat.trim().length() != 0 && pickupBuilding.trim().length() != 0) {
                        if (deliveryFlat.trim().length() != 0 && deliveryBuilding.trim().length() != 0) {
                            // Joined into locals, so the street addresses stay as they are and a
                            // later tap joins them afresh.
                            String fullPickupAddress, fullDeliveryAddress;
                            // With flat "12", building "Rose Court", empty landmark and street
                            // "Main St" the result is "12,Rose Court,Main St"; a landmark is
                            // inserted before the street.
                            if (!pickupOther.equalsIgnoreCase("")) {
                                fullPickupAddress = picupkFlat + "," + pickupBuilding + "," + pickupOther + "," + strpickupAddress;
                            } else {
                                fullPickupAddress = picupkFlat + "," + pickupBuilding + "," + strpickupAddress;
                            }

                            if (!deliveryOther.equalsIgnoreCase("")) {
                                fullDeliveryAddress = deliveryFlat + "," + deliveryBuilding + "," + deliveryOther + "," + strdeliveryAddress;
                            } else {
                                fullDeliveryAddress = deliveryFlat + "," + deliveryBuilding + "," + strdeliveryAddress;
                            }

                            // Records whether a return delivery was requested at the time of this
                            // tap.
                            if (return_flag) {
                                FlurryAgent.logEvent("Return Delivery Yes");
                            } else {
                                FlurryAgent.logEvent("Return Delivery No");
                            }


                            Intent intent = new Intent(LocationSet.this, ConfirmRequest.class);
                            intent.putExtra("pickupLat", pickupLat);
                            intent.putExtra("pickupLongi", pickupLongi);
                            intent.putExtra("deliveryLat", deliveryLat);
                            intent.putExtra("deliveryLongi", deliveryLongi);
                            intent.putExtra("pickupAddress", fullPickupAddress);
                            intent.putExtra("deliveryAddress", fullDeliveryAddress);
                            intent.putExtra("pickup_contact_name", strPickUpContactName);
                            intent.putExtra("delivery_contact_name", strDeliveryContactName);
                            intent.putExtra("return_flag", return_flag);

                            intent.putExtra("total_fare", total_fare);
                            intent.putExtra("base_fare", base_fare);
                            intent.putExtra("per_km_fare", per_km_fare);
                            intent.putExtra("google_distance", distance);
                            intent.putExtra("display_km_rate", display_km_rate);
                            intent.putExtra("multiply_factor", multiply_factor);
                            intent.putExtra("minimum_km", minimum_km);
                            // The ETA is re-read from the launch intent rather than stored in a
                            // field.
                            intent.putExtra("ETA", getIntent().getExtras().getString("ETA"));


                            startActivity(intent);
                            overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
                        } else {
                            Toast.makeText(LocationSet.this, "Please set complete delivery address", Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(LocationSet.this, "Please set complete pickup address", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Reached when the label is set but a delivery coordinate is still 0.0.
                    shoErrorDialogue(LocationSet.this,
                            getResources().getString(R.string.set_delivery_address));
                }
            }
        });

        // Keeps return_flag equal to the checkbox state on every toggle.
        returndelivery.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    return_flag = true;

                } else {
                    return_flag = false;
                }
            }
        });
    }


    /**
     * NEW_TASK with CLEAR_TASK clears the current task, so HomeActivity starts as its only
     * activity and this screen does not remain on the back stack.
     */
    private void closeCall() {
        Intent intent = new Intent(LocationSet.this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
    }

    /**
     * Width in pixels of the default display, read from fresh DisplayMetrics.
     */
    private int getDisplayWidth() {

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return metrics.widthPixels;

    }

    /**
     * Builds an untitled dialog from error_dialogue, shows the given text with an "Error!" title,
     * and turns the status_change_no button into an OK that only dismisses.
     */
    public void shoErrorDialogue(Context context,
                                 String error_data) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.error_dialogue);

        final EditText text = (EditText) dialog.findViewById(R.id.reenter_phone);

        final TextView title = (TextView) dialog
                .findViewById(R.id.title);
        final TextView error_msg = (TextView) dialog
                .findViewById(R.id.error_msg);
        error_msg.setText(error_data);
        Button btn = (Button) dialog.findViewById(R.id.status_change_no);
        title.setText("Error!");
        btn.setText("OK");
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Positions are built from the current fields before the map is fetched; the map is looked up
     * only while mGoogleMap is null, and a route is requested only when the map exists and both
     * delivery coordinates are non-zero.
     */
    private void initializeMap() {
        Log.e("Intitialize Map::::" + pickupLat + "  " + pickupLongi, deliveryLat + "  " + deliveryLongi);

        LatLng fromPosition = new LatLng(pickupLat, pickupLongi);
        LatLng toPosition = new LatLng(deliveryLat, deliveryLongi);

        if (mGoogleMap == null) {
            mGoogleMap = ((MapFragment) getFragmentManager().findFragmentById(
                    R.id.map)).getMap();
            // check if map is created successfully or not
            if (mGoogleMap == null) {
                Toast.makeText(getApplicationContext(),
                        "Sorry! unable to create map", Toast.LENGTH_SHORT)
                        .show();
            } else {
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            }
        }
        // The progress dialog shown here is dismissed in onPolyLineComplted, on success or failure.
        if (mGoogleMap != null && deliveryLat != 0.0 && deliveryLongi != 0.0) {

            if (progressDialogue != null && !progressDialogue.isShowing()) {
                progressDialogue.show();
            }


            // Clearing the map removes everything drawn, including the pickup marker from
            // plotCurrentLocation; onPolyLineComplted redraws both end markers.
            ArrayList<LatLng> markerPoints = new ArrayList<LatLng>();
            markerPoints.clear();
            mGoogleMap.clear();

            markerPoints.add(fromPosition);
            markerPoints.add(toPosition);
            if (markerPoints.size() >= 2) {
                LatLng origin = markerPoints.get(0);
                LatLng dest = markerPoints.get(1);

                // Getting URL to the Google Directions API
                String url = parser.getDirectionsUrl(origin, dest);
                Log.e("URL", url);

                // The activity, which implements MapDirectionInterface, is passed to this new
                // MapDirectionClass; onPolyLineComplted below is that interface's callback.
                MapDirectionClass.DownloadTask downloadTask = new MapDirectionClass(this).new DownloadTask();

                // Start downloading json data from Google Directions API
                downloadTask.execute(url);

            }
        }
    }

    @Override
    public void onPolyLineComplted(PolylineOptions lineOptions, ArrayList<LatLng> points) {

        try {
            MarkerOptions optionsFromPosition = new MarkerOptions();
            MarkerOptions options = new MarkerOptions();
            MarkerOptions optionsToPosition = new MarkerOptions();
            LatLngBounds.Builder bc = new LatLngBounds.Builder();
            // Each route point widens the bounds builder and is appended to the static lists;
            // listPoint is assigned the whole list on every pass.
            for (LatLng item : points) {
                bc.include(item);
                latArray.add(item.latitude);
                longArray.add(item.longitude);
                listPoint = points;

                Log.e("Lat:" + item.latitude, "Long" + item.longitude);
            }
            // With no route (points null) the loop throws. The catch below closes the dialog and
            // shows the request-failed message.
            LatLngBounds bounds = bc.build();


            // The first and last route points, not the requested coordinates, carry the end
            // markers.
            optionsFromPosition.position(points.get(0));
            optionsToPosition.position(points.get(points.size() - 1));

            optionsFromPosition.icon(BitmapDescriptorFactory
                    .fromResource(R.drawable.circle));
            optionsToPosition.icon(BitmapDescriptorFactory
                    .fromResource(R.drawable.circle));


            mGoogleMap.addMarker(optionsFromPosition);
            mGoogleMap.addMarker(optionsToPosition);
            int height_abovemap = layout1.getHeight() + layout5.getHeight();
            Utils.getPadding(this, height_abovemap);

            // Camera target index is size / 2.5 truncated: 100 points give index 40, 3 points give
            // 1, 1 point gives 0.
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(points.get((int) (points.size() / 2.5))).zoom(Utils.getZoomLevel(parser)).build();

            mGoogleMap.animateCamera(CameraUpdateFactory
                    .newCameraPosition(cameraPosition));

            // The polyline is added after the markers and camera move; the dialog closes only
            // after this.
            mGoogleMap.addPolyline(lineOptions);

            if (progressDialogue != null) {
                progressDialogue.dismiss();
            }

            Location current = new Location("reverseGeocoded");
            current.setLatitude(points.get(0).latitude);
            current.setLongitude(points.get(0).longitude);

            Location newcurrent = new Location("reverseGeocoded");
            newcurrent.setLatitude(points.get(points.size() - 1).latitude);
            newcurrent.setLongitude(points.get(points.size() - 1).longitude);


            // Bearing in degrees from the first to the last route point, as Location.bearingTo
            // returns it.
            float bearing = current.bearingTo(newcurrent);

        } catch (Exception e) {
            e.printStackTrace();
            if (progressDialogue != null) {
                progressDialogue.dismiss();
            }
            shoErrorDialogue(LocationSet.this, getResources().getString(R.string.request_failed));
        }


    }

    @Override
    protected void onResume() {
        super.onResume();

        // The delivery icon blinks in blue while no delivery street is stored, and switches icon
        // and stops once one is.
        Animation slideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);
        slideUp.setAnimationListener(this);
        if (strdeliveryAddress.equalsIgnoreCase("")) {
            addresss_icon.setImageResource(R.drawable.address_blue);
            addresss_icon.startAnimation(slideUp);
        } else {
            addresss_icon.setImageResource(R.drawable.address_2);
            addresss_icon.clearAnimation();

        }

        // Requests the route again on every resume once the map exists; initializeMap itself skips
        // routing while delivery coordinates are zero.
        try {
            if (mGoogleMap != null) {
                initializeMap();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Centers on the pickup point at zoom 12 with a circle marker; a later initializeMap clears
     * this marker.
     */
    public void plotCurrentLocation() {
        LatLng newLatLng = new LatLng(pickupLat, pickupLongi);
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(newLatLng).zoom(12).build();
        mGoogleMap.animateCamera(CameraUpdateFactory
                .newCameraPosition(cameraPosition));
        MarkerOptions optionsFromPosition = new MarkerOptions();
        optionsFromPosition.position(newLatLng);

        optionsFromPosition.icon(BitmapDescriptorFactory
                .fromResource(R.drawable.circle));

        mGoogleMap.addMarker(optionsFromPosition);
        Log.v("GOOGLEMAP", "GETAddress");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any returned Intent is processed; the branches go by requestCode alone.
        if (data != null) {

            if (requestCode == PICKUP_REQ) {
                Log.e("IntentVal", data.getStringExtra("LOCATION"));
                pickupAddress.setText(data.getStringExtra("LOCATION"));
                pickupLat = data.getDoubleExtra("latitude", 0.0);
                pickupLongi = data.getDoubleExtra("longitude", 0.0);
                strPickUpContactName = data.getStringExtra("pickup_contact_name");
            }

            if (requestCode == DROP_REQ) {
                Log.e("IntentVal" + " " + strdeliveryAddress, data.getStringExtra("LOCATION"));
                // Captured before the parts may be cleared below; it is used only when all three
                // parts are still non-blank.
                String complete_str = deliveryFlat + "," + deliveryBuilding + "," + deliveryOther;

                // Parts and contact are cleared only when a street was already stored and the new
                // one differs ignoring case; e.g. "Main St" to "Oak Rd" clears them and the label
                // becomes "Oak Rd".
                if (!strdeliveryAddress.equalsIgnoreCase("")) {
                    if (!strdeliveryAddress.equalsIgnoreCase(data.getStringExtra("LOCATION"))) {
                        deliveryFlat = "";
                        deliveryBuilding = "";
                        deliveryOther = "";
                        strDeliveryContactName = "";
                    }
                }
                strdeliveryAddress = data.getStringExtra("LOCATION");

                // Replaced from the result whether or not the street changed.
                strDeliveryContactName = data.getStringExtra("delivery_contact_name");

                if (deliveryFlat.trim().length() != 0 && deliveryBuilding.trim().length() != 0 && deliveryOther.trim().length() != 0) {
                    deliveryAddress.setText(complete_str + "," + (data.getStringExtra("LOCATION")));
                } else {
                    deliveryAddress.setText(data.getStringExtra("LOCATION"));
                }

                deliveryLat = data.getDoubleExtra("latitude", 0.0);
                deliveryLongi = data.getDoubleExtra("longitude", 0.0);

                // Records that the delivery point came from a location search.
                delivery_address_search = true;
            }

            if (requestCode == PICKUP_COMPLETE_ADDRESS) {
                picupkFlat = data.getStringExtra("Flat");
                pickupBuilding = data.getStringExtra("Building");
                pickupOther = data.getStringExtra("Landmark");
                strPickUpContactName = data.getStringExtra("pickup_contact_name");

                // Parts are stored in every case, but the label changes only when flat, building
                // and landmark are all non-blank.
                if (picupkFlat.trim().length() != 0 && pickupBuilding.trim().length() != 0 && pickupOther.trim().length() != 0) {
                    String complete_address = "";
                    complete_address = picupkFlat + "," + pickupBuilding + "," + pickupOther + "," + strpickupAddress;

                    if (strPickUpContactName.equalsIgnoreCase("")) {
                        pickupAddress.setText(complete_address);
                    } else {
                        pickupAddress.setText(strPickUpContactName + "," + complete_address);
                    }
                }
            }


            if (requestCode == DELIVERY_COMPLETE_ADDRESS) {
                deliveryFlat = data.getStringExtra("Flat");
                deliveryBuilding = data.getStringExtra("Building");
                deliveryOther = data.getStringExtra("Landmark");
                delivery_address_set = true;
                strDeliveryContactName = data.getStringExtra("delivery_contact_name");

                String complete_address = "";

                // While the label still shows the placeholder no street is known, so it is left
                // out, e.g. "12,Rose Court,Near Park".
                if (deliveryAddress.getText().toString().equalsIgnoreCase(getResources().getString(R.string.set_delivery_address))) {
                    complete_address = deliveryFlat + "," + deliveryBuilding + "," + deliveryOther;
                } else {
                    complete_address = deliveryFlat + "," + deliveryBuilding + "," + deliveryOther + "," + strdeliveryAddress;
                }


                if (strDeliveryContactName.equalsIgnoreCase("")) {
                    deliveryAddress.setText(complete_address);
                } else {
                    deliveryAddress.setText(strDeliveryContactName + "," + complete_address);
                }
            }

            // A new route is requested only when both points have non-zero coordinates.
            if (pickupLat != 0.0 && pickupLongi != 0.0
                    && deliveryLat != 0.0 && deliveryLongi != 0.0) {
                try {
                    Log.e("IntentVal", pickupLat + " " + pickupLongi);
                    initializeMap();
                    Log.e("IntentVal", deliveryLat + " " + deliveryLongi);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String requestImage = "";

    /**
     * Takes a snapshot of the map asynchronously. The callback saves it as a PNG in the app's
     * private storage and keeps a Base64 copy in requestImage.
     */
    public void captureMapScreen() {
        GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {

            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                OutputStream fout = null;

                // The current time in milliseconds names the file.
                String filePath = System.currentTimeMillis() + ".png";

                try {
                    Log.e("FilePath:", filePath);
                    fout = openFileOutput(filePath,
                            Context.MODE_PRIVATE);

                    // Write the map image to the file and keep a Base64 copy
                    snapshot.compress(Bitmap.CompressFormat.PNG, 90, fout);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    snapshot.compress(Bitmap.CompressFormat.PNG, 90, baos);
                    // Static, so the encoded image outlives this activity instance.
                    requestImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                    fout.flush();
                    fout.close();

                } catch (FileNotFoundException e) {
                    Log.d("ImageCapture", "FileNotFoundException");
                    Log.d("ImageCapture", e.getMessage());
                } catch (IOException e) {
                    Log.d("ImageCapture", "IOException");
                    Log.d("ImageCapture", e.getMessage());

                }


            }
        };

        // The callback runs later, once the map has rendered the snapshot.
        mGoogleMap.snapshot(callback);
    }



    @Override
    public void onBackPressed() {
        // Back first runs the default handling, then closeCall starts HomeActivity in a cleared
        // task.
        super.onBackPressed();
        closeCall();

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {


    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    protected void onStart() {
        // Logs the screen view on every start, including returns from other screens.
        super.onStart();

        FlurryAgent.logEvent("Set Location Screen");
    }


}
