/*
 * Runs the customer's request screen in one of two modes, picked by the "confirm_request"
 * argument. Unless it is "yes", the fragment centres a map on the user, turns the camera centre
 * into a pickup address and asks the server for nearby drivers every 30 seconds. With "yes", it
 * shows the assigned driver, draws the pickup-to-delivery route and polls the driver's position
 * every 10 seconds. Every server call runs through NewrequestAsync, whose service name chooses
 * both the JSON body and how the reply is handled. Broadcasts, tracking replies, detail replies
 * and the route callback all feed getPushNotification, each first compared against
 * oldNotificationType and payment_status, and NewRequestDialog then decides between paying, rating
 * and going home.
 */
package com.syvelix.ziptown;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.squareup.picasso.Picasso;
import com.syvelix.ziptown.classes.ConnectionClass;
import com.syvelix.ziptown.classes.GPSClass;
import com.syvelix.ziptown.classes.MapDirectionClass;
import com.syvelix.ziptown.classes.PayTMIntegration;
import com.syvelix.ziptown.infosets.RequestHistoryInfosets;
import com.syvelix.ziptown.services.GeocodeAddressIntentService;
import com.syvelix.ziptown.utils.Constants;
import com.syvelix.ziptown.utils.Notificationtypes;
import com.syvelix.ziptown.utils.PreferenceStorage;
import com.syvelix.ziptown.utils.Utils;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewRequestFragment extends Fragment implements LocationListener, GPSClass.GoogleAPIConnected, MapDirectionClass.MapDirectionInterface {
    /**
     * Filled only by the requestdetailsforcustomer reply, always with a single entry. The detail
     * screen is then opened with position 0, so anything that reads this static list expects
     * exactly that one element.
     */
    public static ArrayList<RequestHistoryInfosets> mArrayList;
    /**
     * Static tracking timer, so it outlives the instance that started it. getPushNotification
     * always cancels the old one before it makes a new one, and each path that ends a request
     * cancels it too. Its task checks isResumed() before each call, so a paused fragment sends
     * nothing.
     */
    public static Timer timer;
    /**
     * Static pickup coordinates, where 0.0 means the position is not known yet. The nearest-driver
     * request is skipped while either value is zero, and so is the camera listener's driver
     * lookup. GPS fixes, camera moves, autocomplete picks and the "call_refresh" preferences all
     * overwrite them.
     */
    public static double myLocationLatitude = 0.0;
    public static double myLocationLongitude = 0.0;
    ArrayList<String> addresOption;
    ImageView arrow;
    TextView driverStatus;
    /**
     * Child SupportMapFragment found or created in onActivityCreated. onResume falls back to its
     * getMap() when the activity-level lookup leaves mGoogleMap null, and its view holds the
     * my-location button that gets moved.
     */
    private SupportMapFragment fragment;
    /**
     * Nearest-driver polling timer. It is started afresh on each onResume, cancelled in onStop,
     * and cancelled when the confirmed layout is built.
     */
    Timer getdriverTimer;
    private GPSClass gpsCall;
    JSONArray jsonNearestUser;
    private GoogleMap mGoogleMap;
    BroadcastReceiver mReceiver;
    /**
     * Built with a null Handler, so onReceiveResult runs on whichever thread sends the result.
     * That is why both of its branches hop to the UI thread before touching views.
     */
    AddressResultReceiver mResultReceiver;
    /**
     * Bike marker for the assigned driver. updateDriverLocation creates it on its first call
     * (position 0) and afterwards only rotates and animates it, so it must exist before any later
     * update reads its position.
     */
    Marker marker;
    /**
     * Last nearest-driver marker added. A non-null value is taken to mean nearby drivers have been
     * drawn, and the failure path uses that to decide whether to clear the map.
     */
    Marker marker1;
    /**
     * Created only in the confirmed branch of onCreateView. initializeMap needs it to build the
     * directions URL, so the route can only be drawn in that mode.
     */
    private MapDirectionClass parser;
    private ProgressDialog progressDialog;
    RelativeLayout request_pickyp_lay;
    ImageView search;
    EditText searchLocation;
    TextView txtEAT, txtrequest_pickup, timingText;
    /**
     * Latest pickup address, from reverse geocoding, an autocomplete pick or refreshed
     * preferences. It is passed as the "Address" extra to SetCompleteAddress, and a failed geocode
     * resets it to empty.
     */
    String resultAddress = "";
    int REQUEST_CODE = 1;
    /**
     * Duration text of the first driver in the last successful nearest-driver reply. It is
     * forwarded as the "ETA" extra and split into the two-line label in onPostExecute.
     */
    String ETA = "";
    String cancellation_charge = "";
    String strRequestDate = "";
    String request_id = "";
    String requestId = "";
    String user_msg = "";
    String total_fare = "";
    String payment_type = "";
    String oldNotificationType = "";
    String night_charge_from = "";
    String night_charge_to = "";
    /**
     * Return-trip flag, taken from the "return_flag" argument in onPolyLineComplted or from the
     * details reply. With "yes", an RPPU status redraws the route in reverse. Only with "no" does
     * a cash DRD status count as a payment moment.
     */
    String returnDelivery = "no";
    /**
     * Set to true once the user has chosen a place by hand (autocomplete or refreshed
     * preferences), so isConnected will not replace that choice with a GPS fix. It is set back to
     * false just before leaving for SetCompleteAddress.
     */
    private boolean isConnectCall = false;
    /**
     * Becomes true for any status other than RN, and from then on the cancel button shows a
     * refusal instead of offering cancellation. Terminal statuses set it back to false.
     */
    boolean isRequestInitiated = false;
    boolean isReturndelivery = false;
    /**
     * Set by NewRequestDialog for the end-of-request statuses. Once true, tracking replies stop
     * moving the driver marker.
     */
    boolean isRequestCompleted = false;
    /**
     * Set to true by the first driver position update. While it is still false, onPolyLineComplted
     * treats the arguments as a status to dispatch, which happens once after the route is first
     * drawn.
     */
    boolean isPlottingDriverRoute = false;
    boolean isNewRequest = false;
    /**
     * Number of driver position updates handled. At 0 the bike marker is created, and above 0 it
     * is animated. initializeMap resets it to 0 after clearing the map for a return trip, so a new
     * marker replaces the cleared one.
     */
    int position = 0;
    /**
     * Every driver position received, in order. Only the last two entries are read, to get the
     * bearing between consecutive fixes.
     */
    ArrayList<LatLng> drivermarkerPoints = new ArrayList<>();
    Handler handler = null;
    /**
     * One-shot skip for reverse geocoding. After a manual pick, plotCurrentLocation moves the
     * camera, and that move would otherwise geocode the centre and overwrite the chosen address
     * text. The first geocode request after the pick only resets this flag.
     */
    boolean isAddressSearch = false;
    boolean DriversAvailable = false;
    /**
     * True while a timer-started nearest-driver call is pending. It hides the progress dialog in
     * onPreExecute and the failure dialog in onPostExecute. A successful reply, an out-of-hours
     * reply and plotCurrentLocation all set it back to false.
     */
    boolean isDriverTimerRunning = false;
    boolean isViewDetailsPressed = false;
    /**
     * Chosen by the cancel button from the age of the request. After a successful cancellation,
     * false goes straight home and true polls tracking once, so the cancellation charge comes back
     * through the status dialog.
     */
    boolean isPaidCancel = false;
    /**
     * Only the confirmed layout sets this to true. It decides whether a non-terminal status starts
     * the 10-second tracking timer, and terminal statuses turn it off.
     */
    boolean isTrackinOn = false;
    /**
     * Intervals in milliseconds: 30000 is 30 seconds between nearest-driver polls and 10000 is 10
     * seconds between tracking polls. Both timers start with no delay.
     */
    final long NEAREST_DRIVER_INTERVAL = 30000;
    final long TRACK_DRIVER_INTERVAL = 10000;
    int fetchType = Constants.USE_ADDRESS_LOCATION;
    /**
     * Latest "go_payment" value. A repeated RC status with "Yes" is dispatched again even when the
     * type has not changed, and "No" or empty turns RC and RCA payment into a plain OK.
     */
    String goPayment = "";
    /**
     * Starts true and is only ever set to false, so just the first camera change of an instance
     * asks for nearest drivers at once. Later camera changes must move more than 0.2 to trigger a
     * delayed request.
     */
    boolean onArrival = true;
    /**
     * Last payment status dispatched. Callers fill it when it is still empty, and a different new
     * value makes the dispatch logic call getPushNotification even when the type is unchanged.
     */
    String payment_status = "";
    String service_opening_time = "";
    String service_closing_time = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        mResultReceiver = new AddressResultReceiver(null);
        getActivity().setTitle(getResources().getString(R.string.app_title));
        View v;
        // On Android 6.0 and later, if neither location permission is held, fine location is
        // requested through the activity. The answer arrives later in onRequestPermissionsResult
        // with REQUEST_PERMISSION_LOCATION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Constants.REQUEST_PERMISSION_LOCATION);
        }
        // Null arguments, or any "confirm_request" value other than "yes", select the request
        // screen. Most of the later mode checks test for "no" on non-null arguments, so null
        // arguments get this layout but skip those GPS and map set-up steps.
        if (getArguments() == null || !getArguments().getString("confirm_request").equalsIgnoreCase("yes")) {
            v = inflater.inflate(R.layout.new_request, container, false);
            checkGPSPermission();

            ImageButton navigation = (ImageButton) v.findViewById(R.id.navigation);
            navigation.setVisibility(View.GONE);

            request_pickyp_lay = (RelativeLayout) v.findViewById(R.id.relative_one);
            txtEAT = (TextView) v.findViewById(R.id.estimated_time);
            timingText = (TextView) v.findViewById(R.id.timingText);
            searchLocation = (EditText) v.findViewById(R.id.search_location);
            txtrequest_pickup = (TextView) v.findViewById(R.id.request_pickup);
            search = (ImageView) v.findViewById(R.id.navigation);
            arrow = (ImageView) v.findViewById(R.id.arr_icon);
            addresOption = new ArrayList<String>();
            NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes any status notification posted with id 0, because this screen is now showing
            // the current state.
            mNotificationManager.cancel(0);
            // Sizes the ETA box from the pickup_box2 drawable: one fifth of its minimum width, and
            // its minimum height minus a third. With integer division, a 500 by 90 drawable gives
            // a box 100 wide and 60 tall.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(getResources().getDrawable(R.drawable.pickup_box2).getMinimumWidth() / 5, getResources().getDrawable(R.drawable.pickup_box2).getMinimumHeight() - getResources().getDrawable(R.drawable.pickup_box2).getMinimumHeight() / 3);
            layoutParams.setMargins(6, 6, 4, 0);
            txtEAT.setLayoutParams(layoutParams);
            txtEAT.setGravity(Gravity.CENTER);
            // Pulls a fresh GPS fix and moves the camera there. The move fires the camera
            // listener, which then geocodes the address and may poll for drivers.
            navigation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getCurrentLatLong();
                    plotCurrentLocation();

                }
            });
            // The pickup button does nothing until a successful nearest-driver reply sets
            // DriversAvailable. That same reply fills night_charge_from and night_charge_to, so
            // the parseInt calls below see values from the server.
            request_pickyp_lay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (searchLocation.getText().toString().trim().equalsIgnoreCase("")) {
                        Toast.makeText(getActivity(), "Please set the pick up address.", Toast.LENGTH_LONG).show();
                        getAddressFromLatLong();
                    } else {
                        if (DriversAvailable) {
                            if (Utils.isNetworkAvailable(getActivity())) {
                                Log.e("Address:", searchLocation.getText().toString().trim());
                                if (searchLocation.getText().toString().trim().equalsIgnoreCase("")) {
                                    Toast.makeText(getActivity(), "Please set the pick up address.", Toast.LENGTH_LONG).show();
                                    getAddressFromLatLong();
                                } else {
                                    // Goes straight on only when the current timestamp is below
                                    // night_charge_from and above night_charge_to. For example,
                                    // with from 22, to 6 and a current value of 15 (in the unit
                                    // getCurrentTimestamp shares with the server), the address
                                    // screen opens. Any other value shows the night-charge dialog
                                    // first, and its Continue button opens the same screen.
                                    if (Utils.getCurrentTimestamp() < Integer.parseInt(night_charge_from) && Utils.getCurrentTimestamp() > Integer.parseInt(night_charge_to)) {
                                        // Clearing the manual-pick flag lets the next GPS
                                        // connection recentre the map after the user returns from
                                        // the address screen.
                                        isConnectCall = false;
                                        Intent i = new Intent(getActivity(), SetCompleteAddress.class);
                                        i.putExtra("type", "pickup");
                                        i.putExtra("Flat", "");
                                        i.putExtra("Building", "");
                                        i.putExtra("Landmark", "");
                                        i.putExtra("pickupLat", myLocationLatitude);
                                        i.putExtra("pickupLongi", myLocationLongitude);
                                        i.putExtra("Address", resultAddress);
                                        i.putExtra("ETA", ETA);
                                        startActivity(i);
                                        getActivity().overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
                                    } else {
                                        shoErrorDialogue(getActivity(), getResources().getString(R.string.night_charges_msg));
                                    }
                                }
                            } else {
                                Utils.shoErrorDialogue(getActivity(), getResources().getString(R.string.network_connection), "1");
                            }
                        }
                    }
                }
            });
            // Opens the place search for a result. onActivityResult matches REQUEST_CODE, copies
            // the chosen address and coordinates, and asks for nearby drivers there.
            searchLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(getActivity(), GooglePlacesAutocompleteActivity.class);
                    i.putExtra("type", "pickup");
                    startActivityForResult(i, REQUEST_CODE);
                }
            });
        } else {
            v = inflater.inflate(R.layout.request_confirmed, container, false);
            parser = new MapDirectionClass(this);
            ImageView driverPic = (ImageView) v.findViewById(R.id.driver_pic);
            TextView driverName = (TextView) v.findViewById(R.id.driver_name);
            TextView driverInfo = (TextView) v.findViewById(R.id.driver_info);
            ImageButton callButton = (ImageButton) v.findViewById(R.id.call_btn);
            ImageButton cancelRequest = (ImageButton) v.findViewById(R.id.close_btn);
            driverStatus = (TextView) v.findViewById(R.id.driver_status);
            RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.relative);
            driverStatus = (TextView) v.findViewById(R.id.driver_status);
            // request_id is the identifier sent to the server for status changes, tracking and
            // details. requestId, read a few lines below from "requests_id", is what the payment
            // calls receive.
            request_id = getArguments().getString("request_id");
            cancellation_charge = getArguments().getString("cancel_charge");
            strRequestDate = getArguments().getString("request_date_time");

            // Stops any nearest-driver polling this instance holds, because the confirmed screen
            // only tracks the assigned driver.
            if (getdriverTimer != null)
                getdriverTimer.cancel();

            // Assumes a non-null "profile_photo_url" argument. An empty string leaves the layout's
            // default image in place.
            if (!getArguments().getString("profile_photo_url").equalsIgnoreCase("")) {
                Picasso.with(getActivity()).load(getArguments().getString("profile_photo_url")).into(driverPic);
            }
            driverName.setText(getArguments().getString("driver_name"));
            if (getArguments().getString("biography") != null)
                driverInfo.setText(getArguments().getString("biography"));
            driverStatus.setText(getArguments().getString("alert"));
            startTextViewAnimation(driverStatus);
            requestId = getArguments().getString("requests_id");
            try {
                // Draws the pickup-to-delivery route. Any exception from reading coordinates or
                // starting the download is caught here, so the view is still returned.
                initializeMap();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Must be true before the first status is dispatched, or getPushNotification will not
            // start the 10-second tracking timer.
            isTrackinOn = true;
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without CALL_PHONE on Android 6.0 and later, the permission is requested
                    // instead. A grant then dials the same "phone_nos" number from
                    // onRequestPermissionsResult.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, Constants.CALL_PHONE);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + getArguments().getString("phone_nos")));
                        startActivity(intent);
                    }
                }
            });
            cancelRequest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Works out the whole minutes since the request from "request_date_time" in
                    // "yyyy-MM-dd HH:mm:ss". The current time is formatted and parsed back in the
                    // same pattern, so milliseconds are dropped. If parsing fails, Mins_diff stays
                    // 0 and the free cancellation is offered.
                    String req_date = getArguments().getString("request_date_time");
                    int Mins_diff = 0;
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String curr_date = dateFormat.format(new Date());
                    Date req_convertedDate = new Date();
                    Date date_current = new Date();
                    try {
                        req_convertedDate = dateFormat.parse(req_date);
                        date_current = dateFormat.parse(curr_date);
                        // Integer division truncates. A request made at 10:00:00 gives 299
                        // seconds, so 4 minutes, at 10:04:59 and still offers free cancellation.
                        // At 10:05:00 it gives 5 minutes, and the paid message with the charge is
                        // shown.
                        Mins_diff = (int) (((date_current.getTime() - req_convertedDate.getTime()) / 1000) / 60);
                        Log.e("difference", " " + Mins_diff + " ");
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (isRequestInitiated) {
                        shoErrorDialogue(getActivity(), getResources().getString(R.string.cannot_cancel_msg));
                    } else {
                        if (Mins_diff < 5) {
                            isPaidCancel = false;
                            shoErrorDialogue(getActivity(), getResources().getString(R.string.cancel_msg));
                        } else {
                            isPaidCancel = true;
                            total_fare = getArguments().getString("total_fare");
                            cancellation_charge = getArguments().getString("cancel_charge");
                            // The charge is appended to the message, so shoErrorDialogue matches
                            // this text with contains() rather than equality.
                            shoErrorDialogue(getActivity(), getResources().getString(R.string.cancel_msg_5mins) + "You will be charged Rs." + cancellation_charge);
                        }
                    }
                }
            });

        }
        return v;
    }

    /**
     * Shows a message dialog whose buttons depend on the message text. The two cancel messages
     * give No/Yes, with Yes posting changerequeststatusbyuser. The night-charge message gives
     * Cancel/Continue, with Continue opening the pickup address screen. Other messages only
     * relabel the first button "OK". The second button's click sends a cancellation for every
     * message except the night-charge one, so only the cancel messages make it visible here.
     */
    public void shoErrorDialogue(Context context, final String error_data) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.error_dialogue);
        EditText edtphone = (EditText) dialog.findViewById(R.id.reenter_phone);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView error_msg = (TextView) dialog.findViewById(R.id.error_msg);
        error_msg.setText(error_data);
        Button btn = (Button) dialog.findViewById(R.id.status_change_no);
        final Button btn1 = (Button) dialog.findViewById(R.id.status_update);
        title.setText("Sorry!");
        btn.setText("OK");
        // The free cancel message is matched exactly. The paid one is matched by its prefix,
        // because the amount follows it.
        if (error_data.equalsIgnoreCase(getResources().getString(R.string.cancel_msg)) || error_data.contains(getResources().getString(R.string.cancel_msg_5mins))) {
            edtphone.setVisibility(View.GONE);
            title.setVisibility(View.GONE);
            btn1.setVisibility(View.VISIBLE);
            btn.setText("No");
            btn1.setText("Yes");
        }
        if (error_data.equalsIgnoreCase(getActivity().getResources().getString(R.string.night_charges_msg))) {
            btn.setText("Cancel");
            btn1.setText("Continue");
            btn1.setVisibility(View.VISIBLE);
        }

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Continue repeats the pickup navigation from the request-layout tap, passing the
                // same coordinates, ETA and address extras.
                if (error_data.equalsIgnoreCase(getActivity().getResources().getString(R.string.night_charges_msg))) {
                    isConnectCall = false;
                    Intent i = new Intent(getActivity(), SetCompleteAddress.class);
                    i.putExtra("type", "pickup");
                    i.putExtra("Flat", "");
                    i.putExtra("Building", "");
                    i.putExtra("Landmark", "");
                    i.putExtra("pickupLat", myLocationLatitude);
                    i.putExtra("pickupLongi", myLocationLongitude);
                    i.putExtra("ETA", ETA);
                    i.putExtra("Address", resultAddress);
                    startActivity(i);
                    getActivity().overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
                } else {
                    if (Utils.isNetworkAvailable(getActivity())) {
                        // Cancels the request identified by request_id. What follows on success
                        // depends on isPaidCancel, handled in onPostExecute.
                        new NewrequestAsync(getActivity(), "changerequeststatusbyuser").execute(new String[]{"https://api.example/APIB"});
                    } else
                        Utils.shoErrorDialogue(getActivity(), getResources().getString(R.string.network_connection), "1");
                }


            }
        });
        dialog.show();
    }

    /**
     * Gets the map synchronously from the activity's fragment manager, using a MapFragment below
     * Lollipop and a SupportMapFragment from Lollipop on. Any exception, such as no fragment
     * there, is caught and leaves mGoogleMap null, and onResume then tries the child fragment. It
     * only acts while mGoogleMap is still null, so repeated calls cost nothing.
     */
    private void initilizeMap() {
        if (mGoogleMap == null) {
            try {

                // Loading map
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mGoogleMap = ((MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.map)).getMap();
                } else {
                    mGoogleMap = ((SupportMapFragment) getActivity().getSupportFragmentManager()
                            .findFragmentById(R.id.map)).getMap();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // check if map is created successfully or not
            if (mGoogleMap != null) {
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                if (getArguments() != null) {
                    if (getArguments().getString("confirm_request").equalsIgnoreCase("no")) {
                        // The my-location layer and the button move only happen on the request
                        // screen, and only when either location permission is already granted.
                        // Otherwise these settings are left alone here.
                        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            mGoogleMap.setMyLocationEnabled(true);
                            mGoogleMap.setBuildingsEnabled(true);
                            View mapView = fragment.getView();
                            // the map's own my-location button, moved to the bottom
                            View locationButton = ((View) mapView.findViewById(Integer.parseInt("2")));
                            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
                            // A rule value of 0 removes ALIGN_PARENT_TOP, so the button is
                            // anchored only to the bottom, with 30-pixel right and bottom margins.
                            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                            rlp.setMargins(0, 0, 30, 30);
                        }
                    }
                }
            }

        }
    }

    /**
     * Starts GeocodeAddressIntentService with the current coordinates, the fetch type and
     * mResultReceiver, and the address comes back through AddressResultReceiver. It only runs on
     * the request screen. A pending isAddressSearch skip is used up instead of sending a request.
     */
    private void getAddressFromLatLong() {

        Log.e("Address", "" + isAddressSearch);
        if (!isAddressSearch) {
            if (getArguments() != null) {
                if (getArguments().getString("confirm_request").equalsIgnoreCase("no")) {
                    Intent intent = new Intent(getActivity(), GeocodeAddressIntentService.class);
                    intent.putExtra("com.syvelix.ziptown.RECEIVER", mResultReceiver);
                    intent.putExtra("com.syvelix.ziptown.FETCH_TYPE_EXTRA", fetchType);
                    intent.putExtra("com.syvelix.ziptown.LOCATION_LATITUDE_DATA_EXTRA", myLocationLatitude);
                    intent.putExtra("com.syvelix.ziptown.LOCATION_LONGITUDE_DATA_EXTRA", myLocationLongitude);
                    getActivity().startService(intent);
                }
            }
        } else {
            isAddressSearch = false;
        }
    }

    /**
     * Central status handler. An RPPU on a return trip redraws the route reversed. Non-terminal
     * statuses restart the 10-second tracking timer when tracking is on. Terminal statuses turn
     * tracking off and open NewRequestDialog. For example, DRD with payment type "Cash" and no
     * return trip counts as terminal and shows the dialog, while DRD paid any other way keeps
     * polling.
     */
    public void getPushNotification(String type, String total_fare, String payment_type, String alert, String requestId, String cancel_charge, String go_payment, String driverStatus, String paymentStatus) {

        Log.e("USer" + type + " GoPAYMENt: " + go_payment, "Driver" + driverStatus);
        oldNotificationType = type;

        boolean showPayment = false;
        if (returnDelivery.equalsIgnoreCase("yes") && type.equalsIgnoreCase("RPPU")) {
            isReturndelivery = true;
            initializeMap();
        }

        if (type.equalsIgnoreCase("DRD") && payment_type.equalsIgnoreCase("Cash") && returnDelivery.equalsIgnoreCase("no")) {
            showPayment = true;
        }

        if (!showPayment && !type.equalsIgnoreCase("RCACTU") && !type.equalsIgnoreCase("RNS") && !type.equalsIgnoreCase("RC") && !type.equalsIgnoreCase("RD")
                && !type.equalsIgnoreCase("DP") && !type.equalsIgnoreCase("RCA") && !type.equalsIgnoreCase("RPSCBA")) {
            if (isTrackinOn) {
                Log.e("Track", type);
                // The Handler takes the looper of the thread calling this method, so each timer
                // tick, which runs on the Timer's own thread, posts the tracking request back to
                // that thread.
                handler = new Handler();
                // Cancelling first means that repeated statuses restart the 10-second period
                // rather than stacking timers. A delay of 0 makes the first tracking poll run
                // immediately.
                if (timer != null)
                    timer.cancel();
                timer = new Timer();
                TimerTask doAsynchronousTask = new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            public void run() {
                                try {
                                    if (Utils.isNetworkAvailable(getActivity())) {
                                        if (timer != null && isResumed()) {
                                            new NewrequestAsync(getActivity(), "trackdriverforrequest").execute(new String[]{"https://api.example/APIB"});
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                };
                timer.schedule(doAsynchronousTask, 0, TRACK_DRIVER_INTERVAL);
            }
        } else {
            // Terminal statuses stop tracking. RCA leaves isPlottingDriverRoute unchanged, while
            // the other terminal types reset it before the dialog appears.
            isRequestInitiated = false;
            isTrackinOn = false;
            if (!type.equalsIgnoreCase("RCA")) {
                isPlottingDriverRoute = false;
                Log.e("GetTotal:" + total_fare, "Cancel:" + cancel_charge);
            }
            NewRequestDialog(alert, type, total_fare, payment_type, cancel_charge, go_payment, driverStatus, paymentStatus);
        }
    }

    /**
     * Blinks the status text by fading it from invisible to visible over 500 ms after a 20 ms
     * offset, repeated 5 times, so it plays 6 times in about 3 seconds. The confirmed-mode check
     * also keeps the request layout, where driverStatus is null, from being touched, because the
     * broadcast receiver calls this in both modes.
     */
    private void startTextViewAnimation(TextView textview) {
        if (getArguments() != null) {
            if (getArguments().getString("confirm_request").equalsIgnoreCase("yes")) {
                Animation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(500); //You can manage the blinking time with this parameter
                anim.setStartOffset(20);
                anim.setRepeatCount(5);
                textview.startAnimation(anim);
            }
        }
    }

    /**
     * Shows a single-button dialog that cannot be dismissed by back or outside taps, with the
     * status message. The type, payment status, fare, cancellation charge and go_payment decide
     * whether the button says "Ok" or "Pay Now" and what a tap does. Nothing is shown once the
     * activity is finishing.
     */
    private void NewRequestDialog(String message, final String type, final String total_fare, final String payment_type, final String cancel_charge, String go_payment, String driverStatus, String paymentStatus) {
        Log.e("NEW REQUEST" + type, "OUT" + cancel_charge);
        if (!getActivity().isFinishing()) {
            final Dialog dialog1 = new Dialog(getActivity());
            dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog1.setContentView(R.layout.change_status_dialog);
            dialog1.setCancelable(false);
            TextView titleTxt = (TextView) dialog1.findViewById(R.id.change_status);
            TextView detailTxt = (TextView) dialog1.findViewById(R.id.change_status_detail);
            titleTxt.setVisibility(View.GONE);
            detailTxt.setText(message);
            Button noBtn = (Button) dialog1.findViewById(R.id.status_change_no);
            noBtn.setVisibility(View.GONE);
            final Button viewDetails = (Button) dialog1.findViewById(R.id.status_change_yes);

            viewDetails.setText("Ok");
            if (type.equalsIgnoreCase("RN") || type.equalsIgnoreCase("RIN") || type.equalsIgnoreCase("DRD") || type.equalsIgnoreCase("RPU")
                    || type.equalsIgnoreCase("PD") || type.equalsIgnoreCase("RPPU") || type.equalsIgnoreCase("RRD")) {
                if (type.equalsIgnoreCase("DRD") && payment_type.equals("Cash")) {
                    viewDetails.setText("Ok");
                }
            }
            // RNS and RD end the request, and the button asks for payment only while unpaid with a
            // non-zero cancellation charge. Setting isRequestCompleted here, synchronously, stops
            // later tracking replies from moving the driver marker.
            if (type.equalsIgnoreCase("RNS") || type.equalsIgnoreCase("RD")) {
                isRequestCompleted = true;
                isRequestInitiated = false;
                if (paymentStatus.equalsIgnoreCase("Paid")) {
                    viewDetails.setText("Ok");
                } else if (cancel_charge.equalsIgnoreCase("0")) {
                    viewDetails.setText("Ok");
                } else {
                    viewDetails.setText("Pay Now");
                }
            }

            // DP compares the total fare rather than the cancellation charge. Either "Paid" or a
            // fare of exactly "0" gives a plain "Ok".
            if (type.equalsIgnoreCase("DP")) {
                isRequestCompleted = true;
                isRequestInitiated = false;
                if (paymentStatus.equalsIgnoreCase("Paid")) {
                    viewDetails.setText("Ok");
                } else if (total_fare.equalsIgnoreCase("0")) {
                    viewDetails.setText("Ok");
                } else
                    viewDetails.setText("Pay Now");
            }
            // For RC and RCA, payment is asked for only when unpaid, go_payment is neither "No"
            // nor empty, and the cancellation charge is not "0". For example, unpaid, "Yes" and
            // "50" show "Pay Now".
            if (type.equalsIgnoreCase("RC") || type.equalsIgnoreCase("RCA")) {
                isRequestCompleted = true;
                isRequestInitiated = false;
                Log.e("Go Payment", "..." + go_payment);
                if (paymentStatus.equalsIgnoreCase("Paid")) {
                    viewDetails.setText("Ok");
                } else if (go_payment.equalsIgnoreCase("No") || go_payment.equalsIgnoreCase("")) {
                    viewDetails.setText("Ok");
                } else {
                    if (cancel_charge.equalsIgnoreCase("0")) {
                        viewDetails.setText("Ok");
                    } else {
                        viewDetails.setText("Pay Now");
                    }
                }

            }
            // Saves the total fare with PreferenceStorage under "fare_total". The RPSCBA click
            // later reads "fare_total" from the default preferences when its own fare is empty. A
            // paid status also stops tracking at once.
            if (type.equalsIgnoreCase("RCACTU") || type.equalsIgnoreCase("RNCU")) {
                PreferenceStorage.saveString(getActivity(), total_fare, "fare_total");
                isRequestInitiated = false;
                if (paymentStatus.equalsIgnoreCase("Paid")) {
                    viewDetails.setText("Ok");
                    if (timer != null) {
                        timer.cancel();
                    }
                } else if (type.equalsIgnoreCase("RCACTU") && payment_type.equals("Cash")) {
                    viewDetails.setText("Ok");
                } else if (type.equalsIgnoreCase("RNCU")) {
                    if (go_payment.equalsIgnoreCase("No") || go_payment.equalsIgnoreCase("")) {
                        viewDetails.setText("Ok");
                    } else if (total_fare.equalsIgnoreCase("0")) {
                        viewDetails.setText("Ok");
                    } else {
                        viewDetails.setText("Pay Now");
                    }
                } else if (total_fare.equalsIgnoreCase("0")) {
                    viewDetails.setText("Ok");
                } else
                    viewDetails.setText("Pay Now");
                isRequestCompleted = true;
            }

            // RPSCBA always shows "Ok" and stops tracking before the dialog opens.
            if (type.equalsIgnoreCase("RPSCBA")) {
                if (timer != null) {
                    timer.cancel();
                }
                viewDetails.setText("Ok");
            }
            dialog1.show();
            // Acts on the button according to the same type. Several branches start a payment, or
            // a request that ends in navigation, without dismissing the dialog, and instead
            // relabel the button while that work starts. Without a network, the RCACTU branch does
            // nothing and the dialog stays open.
            viewDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.e("View Details", type);
                    // RCACTU: cash, an already paid status or a "0" fare stop tracking and go to
                    // rating. Any other unpaid fare starts a payment for the full fare.
                    if (type.equalsIgnoreCase("RCACTU")) {
                        if (Utils.isNetworkAvailable(getActivity())) {
                            if (payment_type.equals("Cash")) {
                                if (timer != null)
                                    timer.cancel();
                                callRateDriver(total_fare, cancel_charge, "Completed");
                            } else {

                                if (!total_fare.equalsIgnoreCase("0")) {
                                    if (!paymentStatus.equalsIgnoreCase("Paid")) {
                                        Log.e("Calling", "PAYTM");
                                        viewDetails.setText("Loading Please wait...");
                                        callPayTM(type, total_fare, cancel_charge, requestId);
                                    } else {
                                        if (timer != null)
                                            timer.cancel();
                                        callRateDriver(total_fare, cancel_charge, "Completed");
                                    }
                                } else {
                                    if (timer != null)
                                        timer.cancel();
                                    callRateDriver(total_fare, cancel_charge, "Completed");
                                }

                            }
                        }

                    } else if (type.equalsIgnoreCase("RIN")) {
                        if (Utils.isNetworkAvailable(getActivity())) {
                            new NewrequestAsync(getActivity(), "trackdriverforrequest").execute(new String[]{"https://api.example/APIB"});
                        }
                    } else if (type.equalsIgnoreCase("RPSCBA")) {
                        if (driverStatus != null) {
                            if (driverStatus.equalsIgnoreCase("Cancelled")) {
                                if (timer != null)
                                    timer.cancel();
                                callHomeActivity();
                            } else {
                                if (timer != null)
                                    timer.cancel();
                                PreferenceStorage.setReuestId(getActivity(), "");
                                PreferenceStorage.setPaytmStatus(getActivity(), "", "");
                                Intent i = new Intent(getActivity(), RateDriver.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                Log.e("CancelCharge:", "Charge:" + total_fare + "::" + preferences.getString("fare_total", "0"));
                                if (total_fare.equalsIgnoreCase("")) {
                                    Log.e("TotalFare:", "total fare");
                                    i.putExtra("total_fare", preferences.getString("fare_total", "0"));
                                } else {
                                    i.putExtra("total_fare", total_fare);
                                }
                                i.putExtra("cancel_charge", cancel_charge);
                                i.putExtra("request_status", type);
                                startActivity(i);
                            }

                        } else {
                            if (timer != null)
                                timer.cancel();
                            PreferenceStorage.setReuestId(getActivity(), "");
                            PreferenceStorage.setPaytmStatus(getActivity(), "", "");
                            Intent intent = new Intent(getActivity(), HomeActivity.class);
                            getActivity().finish();
                            startActivity(intent);
                        }
                    } else if (type.equalsIgnoreCase("RNS") || type.equalsIgnoreCase("RD") || type.equalsIgnoreCase("DP") || type.equalsIgnoreCase("RCA") || type.equalsIgnoreCase("RC")) {
                        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        if (type.equalsIgnoreCase("RC") || type.equalsIgnoreCase("RCA")) {
                            Log.e("Cancellation:" + type, paymentStatus + "Driver:" + driverStatus);
                            // For a paid RC or RCA, a driver status other than "Cancelled" only
                            // closes the dialog, and "Cancelled" clears the stored request and
                            // goes home. From the broadcast path, a missing "driver_status" extra
                            // arrives as "", which counts as not cancelled.
                            if (paymentStatus.equalsIgnoreCase("Paid")) {

                                if (driverStatus != null) {
                                    if (!driverStatus.equalsIgnoreCase("Cancelled")) {
                                        dialog1.dismiss();
                                    }
                                    if (driverStatus.equalsIgnoreCase("Cancelled")) {
                                        if (timer != null)
                                            timer.cancel();
                                        PreferenceStorage.setReuestId(getActivity(), "");
                                        PreferenceStorage.setPaytmStatus(getActivity(), "", "");
                                        callHomeActivity();
                                    }

                                } else {
                                    if (timer != null)
                                        timer.cancel();
                                    callHomeActivity();
                                }

                            } else {
                                // For an unpaid RC or RCA where the driver has not cancelled, the
                                // dialog just closes. Otherwise a non-zero charge starts a payment
                                // for it, and a "0" charge sends changerequestpaymentstatus, whose
                                // success goes home.
                                if (driverStatus != null && !driverStatus.equalsIgnoreCase("Cancelled")) {
                                    Log.e("NoPAYMENT:" + type, go_payment);
                                    dialog1.dismiss();
                                } else {
                                    if (!cancel_charge.equalsIgnoreCase("0")) {
                                        if (timer != null)
                                            timer.cancel();
                                        Log.e("Calling1", "PAYTM");
                                        viewDetails.setText("Loading Please wait...");
                                        callPayTM(type, total_fare, cancel_charge, requestId);
                                    } else
                                        new NewrequestAsync(getActivity(), "changerequestpaymentstatus").execute(new String[]{"https://api.example/APIB"});
                                }
                            }
                        } else if (paymentStatus.equalsIgnoreCase("Paid")) {
                            if (timer != null)
                                timer.cancel();
                            if (type.equalsIgnoreCase("DP")) {

                                callRateDriver(total_fare, cancel_charge, "Completed");
                            } else {
                                PreferenceStorage.setReuestId(getActivity(), "");
                                PreferenceStorage.setPaytmStatus(getActivity(), "", "");
                                callHomeActivity();
                            }
                        } else {
                            // An unpaid DP pays the full fare unless it is "0", which goes to
                            // rating. An unpaid RNS or RD pays the cancellation charge unless it
                            // is "0", which sends changerequestpaymentstatus.
                            if (type.equalsIgnoreCase("DP")) {
                                if (!total_fare.equalsIgnoreCase("0")) {
                                    Log.e("Calling2", "PAYTM");
                                    viewDetails.setText("Loading Please wait...");
                                    callPayTM(type, total_fare, cancel_charge, requestId);
                                } else {
                                    if (timer != null)
                                        timer.cancel();
                                    callRateDriver(total_fare, cancel_charge, "Completed");
                                }

                            } else {
                                if (!cancel_charge.equalsIgnoreCase("0")) {
                                    Log.e("Calling3", "PAYTM");
                                    viewDetails.setText("Loading Please wait...");
                                    callPayTM(type, total_fare, cancel_charge, requestId);
                                } else {
                                    new NewrequestAsync(getActivity(), "changerequestpaymentstatus").execute(new String[]{"https://api.example/APIB"});
                                }
                            }

                        }
                    } else {
                        dialog1.dismiss();
                    }
                }
            });
        }

    }

    /**
     * Hands the type, both amounts, the request id and the stored user email and phone to
     * PayTMIntegration's static onStartTransaction, then returns. The getInstance() result is not
     * kept.
     */
    public void callPayTM(String type, String total_fare, String cancel_charge, String requestId) {
        PayTMIntegration.getInstance();
        PayTMIntegration.onStartTransaction(getActivity(), type, total_fare, cancel_charge, requestId, PreferenceStorage.getUserEmail(getActivity()), PreferenceStorage.getUserPhone(getActivity()));
    }

    /**
     * Clears the stored request id and payment status, so nothing later treats this request as
     * open. It then empties the back stack and opens RateDriver in a new task. The NEW_TASK and
     * CLEAR_TASK flags together drop the activities below it.
     */
    public void callRateDriver(String total_fare, String cancel_charge, String requestStatus) {
        PreferenceStorage.setReuestId(getActivity(), "");
        PreferenceStorage.setPaytmStatus(getActivity(), "", "");
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Intent i = new Intent(getActivity(), RateDriver.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("total_fare", total_fare);
        i.putExtra("cancel_charge", cancel_charge);
        i.putExtra("request_status", requestStatus);
        startActivity(i);
    }

    /**
     * Clears the same stored request state as callRateDriver, then opens HomeActivity as the root
     * of a new, cleared task.
     */
    public void callHomeActivity() {
        PreferenceStorage.setReuestId(getActivity(), "");
        PreferenceStorage.setPaytmStatus(getActivity(), "", "");
        Intent intent = new Intent(getActivity(), HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        getActivity().overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
        startActivity(intent);
    }

    /**
     * Handles the place-search result. A null intent, as when the user backs out, changes nothing,
     * and the result code is not checked. The pick sets isConnectCall so GPS will not recentre
     * over it, and isAddressSearch so the camera move from plotCurrentLocation skips one geocode.
     * It then asks for drivers at the new point.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            if (requestCode == REQUEST_CODE) {
                Log.e("IntentVal", data.getStringExtra("LOCATION"));
                searchLocation.setText(data.getStringExtra("LOCATION"));
                resultAddress = data.getStringExtra("LOCATION");
                myLocationLatitude = data.getDoubleExtra("latitude", 0.0);
                myLocationLongitude = data.getDoubleExtra("longitude", 0.0);
                isConnectCall = true;
                isAddressSearch = true;
                plotCurrentLocation();
                getNearestDriver();
            }
        }

    }
    /**
     * Only logs the fix. Coordinates come from pulling gpsCall.getLocation() instead of from these
     * updates.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.i("Loc", "Location" + location.getLatitude() + ";" + location.getLongitude());
    }

    /**
     * Called when GPSClass reports its connection. It recentres on the device unless the user has
     * already chosen a place by hand.
     */
    @Override
    public void isConnected() {
        Log.e("In..", "IsConnected");
        if (!isConnectCall) {
            getCurrentLatLong();
            Log.e("Location", "LocationOnResume" + myLocationLatitude + ";" + myLocationLongitude);
            plotCurrentLocation();
        }

    }

    /**
     * Creates GPSClass on first use. When no fix is available yet, the previous coordinates, which
     * may still be 0.0, are kept.
     */
    public void getCurrentLatLong() {

        if (gpsCall == null) {
            gpsCall = new GPSClass(getActivity(), this, this);
        }

        Location mLocation = gpsCall.getLocation();
        if (mLocation != null) {
            Log.e("getCurrent", "" + mLocation.getLatitude());
            myLocationLongitude = mLocation.getLongitude();
            myLocationLatitude = mLocation.getLatitude();
        }
    }

    /**
     * Moves the camera to the stored coordinates at zoom 16 without animation. That move fires the
     * camera listener set in onResume, which geocodes the address and may ask for drivers.
     * Clearing isDriverTimerRunning makes that next driver request show the progress dialog.
     */
    public void plotCurrentLocation() {
        initilizeMap();
        Log.e("PlotCurrent:", myLocationLatitude + "-" + myLocationLongitude);
        LatLng latLng = new LatLng(myLocationLatitude, myLocationLongitude);
        CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(16).build();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 16);
        if (mGoogleMap != null)
            mGoogleMap.moveCamera(cameraUpdate);
        isDriverTimerRunning = false;
    }

    /**
     * Starts GPS updates only on the request screen with non-null arguments, creating GPSClass
     * first when none exists.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getArguments() != null) {
            if (getArguments().getString("confirm_request").equalsIgnoreCase("no")) {
                if (gpsCall != null) {
                    gpsCall.onStartGPS();
                } else {
                    if (gpsCall == null) {
                        gpsCall = new GPSClass(getActivity(), this, this);
                        gpsCall.onStartGPS();
                    }

                }
            }
        }

    }

    /**
     * Reuses the map fragment already in the child fragment manager after a configuration change,
     * or adds a new one. The commit is asynchronous, so the map may not be ready until a later
     * onResume.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentManager fm = getChildFragmentManager();
        fragment = ((SupportMapFragment) fm.findFragmentById(R.id.map));
        if (fragment == null) {
            fragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map, fragment).commit();
        }
    }

    /**
     * On each resume this applies any location handed over in preferences, resumes GPS, finds the
     * map and sets up its camera listener the first time, restarts nearest-driver polling, and
     * registers a new status broadcast receiver that onPause removes.
     */
    @SuppressWarnings("ResourceType")
    @Override
    public void onResume() {
        super.onResume();
        Log.e("In", "OnREsumeCall");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // "call_refresh" marks a location handed over through default preferences, with the
        // coordinates stored as strings. All four keys are removed right away, so the hand-off is
        // applied only once.
        if (preferences.getBoolean("call_refresh", false)) {
            searchLocation.setText(preferences.getString("LOCATION", ""));
            resultAddress = preferences.getString("LOCATION", "");
            myLocationLatitude = Double.parseDouble(preferences.getString("latitude", "0.0"));
            myLocationLongitude = Double.parseDouble(preferences.getString("longitude", "0.0"));
            isConnectCall = true;
            isAddressSearch = true;
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("call_refresh");
            editor.remove("LOCATION");
            editor.remove("latitude");
            editor.remove("longitude");
            editor.apply();
            plotCurrentLocation();
            getNearestDriver();
        }

        if (getArguments() != null) {
            if (getArguments().getString("confirm_request").equalsIgnoreCase("no")) {
                Log.e("In", "OnREsume");
                if (gpsCall != null) {
                    gpsCall.onResumeGPS();
                } else {
                    if (gpsCall == null) {
                        gpsCall = new GPSClass(getActivity(), this, this);
                        gpsCall.onResumeGPS();
                    }
                }
            }
        }


        // Tries the activity-level map first. If that leaves the field null, the block below takes
        // the map from the child fragment.
        try {
            initilizeMap();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // Runs only while no map is held yet, so the camera listener is registered once per map.
        // Until getMap() returns a map, this block and the polling below are both skipped, and the
        // next resume tries again.
        if (mGoogleMap == null && fragment.getMap() != null) {
            Log.e("In", "OnREsume");
            mGoogleMap = fragment.getMap();
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            if (getArguments() != null) {
                if (getArguments().getString("confirm_request").equalsIgnoreCase("no")) {
                    // check if map is created successfully or not
                    if (mGoogleMap != null) {

                        // Below Android 6.0, or with either permission granted, the my-location
                        // layer is turned on. Otherwise permission is requested with
                        // REQUEST_ACCESS_MYLOCATION, and a grant turns the layer on in
                        // onRequestPermissionsResult.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            mGoogleMap.setMyLocationEnabled(true);
                        } else {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Constants.REQUEST_ACCESS_MYLOCATION);
                        }

                        View mapView = fragment.getView();
                        View locationButton = ((View) mapView.findViewById(Integer.parseInt("2")));
                        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
                        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                        rlp.setMargins(0, 0, 20, 20);
                    }
                }
            }
            // Follows the map centre as the pickup point. It measures the distance from the old
            // point, stores the new centre rounded to six decimals, geocodes it, and asks for
            // drivers either at once (first change only) or 2 seconds later when the move exceeds
            // 0.2. A small drag of 0.1 only updates the address. Each qualifying move posts its
            // own delayed request.
            mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    Log.e(myLocationLatitude + "-" + cameraPosition.target.latitude, myLocationLongitude + "-" + cameraPosition.target.longitude);
                    // Both coordinates are rounded through a "%.6f" string before the distance is
                    // measured, so the stored point and the measured target use the same rounding.
                    double distance = GooglePlacesAutocompleteActivity.distance(myLocationLatitude, myLocationLongitude, Double.parseDouble(String.format("%.6f", cameraPosition.target.latitude)), Double.parseDouble(String.format("%.6f", cameraPosition.target.longitude)));
                    Log.e("Distance:", "" + distance);
                    myLocationLatitude = Double.parseDouble(String.format("%.6f", cameraPosition.target.latitude));
                    myLocationLongitude = Double.parseDouble(String.format("%.6f", cameraPosition.target.longitude));
                    Log.e("On  camera change", "On Camera Change");
                    if (getArguments() != null) {
                        if (getArguments().getString("confirm_request").equalsIgnoreCase("no")) {
                            getAddressFromLatLong();
                            if (myLocationLatitude != 0 && myLocationLongitude != 0) {
                                if (onArrival) {
                                    onArrival = false;
                                    getNearestDriver();
                                } else if (distance > 0.2) {
                                    onArrival = false;
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            getNearestDriver();
                                        }
                                    }, 2000);
                                }
                            }
                        }
                    }
                }
            });
        }
        // the nearest-driver polling starts on each resume, as onStop cancels it
        if (mGoogleMap != null && getArguments() != null && getArguments().getString("confirm_request").equalsIgnoreCase("no")) {
            // Cancels the old timer before making a new one, so one resume never leaves two
            // 30-second pollers. The new Handler belongs to the main thread because onResume runs
            // there. The delay of 0 fires the first poll at once.
            if (getdriverTimer != null)
                getdriverTimer.cancel();
            handler = new Handler();
            getdriverTimer = new Timer();
            TimerTask doAsynchronousTask = new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                // Set before each timed request so onPreExecute does not show the
                                // progress dialog for background polls.
                                isDriverTimerRunning = true;
                                getNearestDriver();

                            } catch (Exception e) {
                            }
                        }
                    });
                }
            };
            getdriverTimer.schedule(doAsynchronousTask, 0, NEAREST_DRIVER_INTERVAL);
        }
        // A new receiver is created and registered on each resume, and onPause unregisters that
        // same field. The two calls must stay paired, because unregistering a receiver that is not
        // registered throws.
        IntentFilter intentFilter = new IntentFilter("com.syvelix.ziptown.NOTIFICATION_INTENT");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String type = intent.getStringExtra("type");
                String total_fare = "";
                Log.e("Notification4" + oldNotificationType, "Calling" + type);
                NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(0);
                // A broadcast with the same type as the last dispatched status is ignored as a
                // whole, so only a change of type gets through here.
                if (!oldNotificationType.equalsIgnoreCase(type)) {
                    Log.e("onreceive" + intent.getStringExtra("request_assigned_dialog"), intent.getStringExtra("request_assigned"));
                    if (driverStatus != null) {
                        // An empty "alert" extra shows the default "on the way" text, and any
                        // other value is shown as given.
                        if (intent.getStringExtra("alert").equalsIgnoreCase("")) {
                            driverStatus.setText("Your driver is on the way.");
                        } else {
                            driverStatus.setText(intent.getStringExtra("alert"));
                        }

                    }
                    startTextViewAnimation(driverStatus);
                    String paymentStatus;
                    Log.e("Alert:", intent.getStringExtra("alert"));
                    isNewRequest = false;
                    if (intent.hasExtra("total_fare"))
                        total_fare = intent.getStringExtra("total_fare");
                    paymentStatus = "";
                    String cancellation_charge = intent.getStringExtra("cancel_charge");
                    Log.e("Cancel", "Val" + cancellation_charge);
                    String alert = intent.getStringExtra("alert");
                    String driverStatus = "";
                    if (intent.hasExtra("driver_status")) {
                        driverStatus = intent.getStringExtra("driver_status");
                        Log.e("Driver", driverStatus);
                    } else {
                        Log.e("Driver", "No status");
                    }

                    requestId = intent.getStringExtra("requests_id");
                    boolean showPayment = false;
                    // Every type other than RN marks the request as started, and from then on the
                    // cancel button refuses to cancel.
                    if (type.equalsIgnoreCase("RN")) {
                        isRequestInitiated = false;
                    } else {
                        isRequestInitiated = true;
                    }
                    String payment_type = intent.getStringExtra("payment_type");
                    Log.e("Intent Go Payment", ".." + intent.getStringExtra("go_payment"));
                    if (intent.hasExtra("go_payment"))
                        goPayment = intent.getStringExtra("go_payment");
                    // The first payment status received fills the empty field. Later values are
                    // compared with it in the dispatch branches and then replace it.
                    if (intent.hasExtra("payment_status")) {
                        if (intent.getStringExtra("payment_status") != null) {
                            paymentStatus = intent.getStringExtra("payment_status");
                            Log.e("Payment Statusold:" + payment_status, "New" + paymentStatus);
                            if (payment_status.equalsIgnoreCase("")) {
                                payment_status = paymentStatus;
                            }

                        }

                        // An RPSCBA broadcast stops tracking as soon as it arrives, before any
                        // dialog is shown.
                        if (type.equalsIgnoreCase("RPSCBA")) {
                            if (timer != null) {
                                timer.cancel();
                            }
                            paymentStatus = intent.getStringExtra("payment_status");
                        }
                    }
                    if (!oldNotificationType.equalsIgnoreCase(type)) {
                        Log.e("Notification5" + type, "Calling" + cancellation_charge);
                        oldNotificationType = type;

                        if (type.equalsIgnoreCase("DRD") && payment_type.equalsIgnoreCase("Cash") && returnDelivery.equalsIgnoreCase("no")) {
                            showPayment = true;
                        }

                        if (showPayment || type.equalsIgnoreCase("RCACTU") || type.equalsIgnoreCase("RNS") || type.equalsIgnoreCase("RD")
                                || type.equalsIgnoreCase("DP") || type.equalsIgnoreCase("RCA") || type.equalsIgnoreCase("RC") || type.equalsIgnoreCase("RPSCBA")) {
                            Log.e("Going:", "Here");
                            // A cancelled driver with a paid status turns RC or RCA into RPSCBA.
                            // For example, RC with "Cancelled" and "Paid" becomes RPSCBA, the
                            // dialog shows "Ok", and the tap stops tracking and goes home.
                            if (type.equals("RCA")) {
                                if (driverStatus.equalsIgnoreCase("Cancelled")) {
                                    if (paymentStatus.equalsIgnoreCase("Paid")) {
                                        type = "RPSCBA";
                                        oldNotificationType = type;
                                    }
                                }
                            } else if (type.equals("RC")) {
                                if (driverStatus.equalsIgnoreCase("Cancelled")) {
                                    if (paymentStatus.equalsIgnoreCase("Paid")) {
                                        type = "RPSCBA";
                                        oldNotificationType = type;
                                    }
                                }
                            } else {
                                // Other terminal statuses stop the driver-route flag before
                                // dispatch.
                                isPlottingDriverRoute = false;
                            }

                        }
                        oldNotificationType = type;
                        payment_status = paymentStatus;
                        getPushNotification(type, total_fare, payment_type, alert, requestId, cancellation_charge, goPayment, driverStatus, paymentStatus);
                    } else if (type.equalsIgnoreCase("RC") && goPayment.equalsIgnoreCase("Yes")) {
                        oldNotificationType = type;
                        payment_status = paymentStatus;
                        getPushNotification(type, total_fare, payment_type, alert, requestId, cancellation_charge, goPayment, driverStatus, paymentStatus);
                    } else if (!payment_status.equalsIgnoreCase(paymentStatus)) {
                        oldNotificationType = type;
                        payment_status = paymentStatus;
                        getPushNotification(type, total_fare, payment_type, user_msg, requestId, cancellation_charge, goPayment, driverStatus, paymentStatus);
                    }
                }

            }
        };
        getActivity().registerReceiver(mReceiver, intentFilter);

    }

    /**
     * Unregisters the receiver added in onResume and pauses GPS on the request screen. The
     * tracking timer keeps running, but its task skips calls while the fragment is not resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.e("onPuase", "Called");
        getActivity().unregisterReceiver(mReceiver);

        if (getArguments() != null) {
            if (getArguments().getString("confirm_request").equalsIgnoreCase("no")) {
                if (gpsCall != null) {
                    gpsCall.onPauseGPS();
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Stops GPS and the nearest-driver polling, and both restart through onStart and onResume. The
     * tracking timer is not touched here.
     */
    @Override
    public void onStop() {
        Log.e("OnStop", "called");
        if (getArguments() != null) {
            if (getArguments().getString("confirm_request").equalsIgnoreCase("no")) {
                if (gpsCall != null) {
                    gpsCall.onStopGPS();

                }
            }
        }

        if (getdriverTimer != null) {
            getdriverTimer.cancel();

        }
        super.onStop();
    }

    /**
     * Draws the confirmed request's route. It takes pickup and delivery from the arguments, swaps
     * them for a return trip, builds the directions URL with parser and downloads it. The drawing
     * happens later in onPolyLineComplted. Both branches below push the same two points, so the
     * route always has exactly one origin and one destination.
     */
    private void initializeMap() {
        ArrayList<LatLng> markerPoints = new ArrayList<>();
        Log.e("return", "" + isReturndelivery);
        if (mGoogleMap == null) {
            try {
                mGoogleMap = ((MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.map)).getMap();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        LatLng origin, dest;
        if (isReturndelivery) {
            // on the way back the route runs from the delivery point to the pickup point
            mGoogleMap.clear();
            // Clearing the map removes the old bike marker, so position is reset to make the next
            // driver update create a new one.
            position = 0;
            origin = new LatLng(Double.parseDouble(getArguments().getString("delivery_latitude")), Double.parseDouble(getArguments().getString("delivery_longitude")));
            dest = new LatLng(Double.parseDouble(getArguments().getString("pickup_latitude")), Double.parseDouble(getArguments().getString("pickup_longitude")));
        } else {
            origin = new LatLng(Double.parseDouble(getArguments().getString("pickup_latitude")), Double.parseDouble(getArguments().getString("pickup_longitude")));
            dest = new LatLng(Double.parseDouble(getArguments().getString("delivery_latitude")), Double.parseDouble(getArguments().getString("delivery_longitude")));
        }

        if (mGoogleMap == null) {
            try {

                // Loading map
                mGoogleMap = ((MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.map)).getMap();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // Already two locations
            markerPoints = new ArrayList<LatLng>();
            if (markerPoints.size() > 1) {
                markerPoints.clear();
                mGoogleMap.clear();
            }
            // Adding new item to the ArrayList
            markerPoints.add(origin);
            markerPoints.add(dest);

            // Checks, whether start and end locations are captured
            if (markerPoints.size() >= 2) {
                origin = markerPoints.get(0);
                dest = markerPoints.get(1);

                // Getting URL to the Google Directions API
                String url = parser.getDirectionsUrl(origin, dest);
                // The new MapDirectionClass is given this fragment as its MapDirectionInterface
                // listener, which is how the downloaded route reaches onPolyLineComplted.
                MapDirectionClass.DownloadTask downloadTask = new MapDirectionClass(this).new DownloadTask();

                // Start downloading json data from Google Directions API
                downloadTask.execute(new String[]{url});
            }
        } else {
            // Already two locations
            markerPoints = new ArrayList<LatLng>();
            if (markerPoints.size() > 1) {
                markerPoints.clear();
                mGoogleMap.clear();
            }

            // Adding new item to the ArrayList
            markerPoints.add(origin);
            markerPoints.add(dest);

            // Checks, whether start and end locations are captured
            if (markerPoints.size() >= 2) {
                origin = markerPoints.get(0);
                dest = markerPoints.get(1);

                // Getting URL to the Google Directions API
                String url = parser.getDirectionsUrl(origin, dest);
                MapDirectionClass.DownloadTask downloadTask = new MapDirectionClass(this).new DownloadTask();

                // Start downloading json data from Google Directions API
                downloadTask.execute(new String[]{url});
            }
        }
    }

    /**
     * Draws the downloaded route: circle markers at its first and last points, a camera fit to all
     * points with 80 pixels of padding, and the polyline. A null point list shows the no-route
     * error instead. Before the first driver update, it also dispatches the status carried in the
     * arguments, which gives the confirmed screen its first dialog or its tracking timer.
     */
    @Override
    public void onPolyLineComplted(PolylineOptions lineOptions, ArrayList<LatLng> points) {
        MarkerOptions optionsFromPosition = new MarkerOptions();
        MarkerOptions optionsToPosition = new MarkerOptions();
        if (points == null) {
            Utils.shoErrorDialogue(getActivity(), getResources().getString(R.string.no_route_found), "1");
        } else {
            // Copies the return flag here because getPushNotification reads returnDelivery to
            // decide the RPPU redraw and the cash DRD payment case.
            if (getArguments() != null && getArguments().containsKey("return_flag")) {
                returnDelivery = getArguments().getString("return_flag");
            }

            Log.e("PolyLine", returnDelivery);
            LatLngBounds.Builder bc = new LatLngBounds.Builder();
            // Adding all the points in the route to the bounds

            for (LatLng item : points) {
                bc.include(item);
            }
            LatLngBounds bounds = bc.build();
            Log.e("PolyLine", "" + isPlottingDriverRoute);


            optionsFromPosition.position(points.get(0));
            optionsToPosition.position(points.get(points.size() - 1));
            optionsFromPosition.icon(BitmapDescriptorFactory.fromResource(R.drawable.circle));
            optionsToPosition.icon(BitmapDescriptorFactory.fromResource(R.drawable.circle));
            mGoogleMap.addMarker(optionsFromPosition);
            mGoogleMap.addMarker(optionsToPosition);

            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 80);
            mGoogleMap.animateCamera(cu);
            mGoogleMap.addPolyline(lineOptions);
        }

        if (!isPlottingDriverRoute) {
            String type;
            String paymentType, totalFare, cancelCharge;

            String driverStatus = getArguments().getString("driver_status");

            String paymentStatus = getArguments().getString("payment_status");
            // Without a "type" argument, the type is worked out by Notificationtypes from
            // "request_status", or from "Fulfilment" when that is absent too, together with the
            // driver and payment status. With a "type" argument, the block further down uses it as
            // given. Only one of the two blocks runs.
            if (getArguments().getString("type") == null) {
                if (getArguments().getString("request_status") == null) {
                    type = Notificationtypes.getsetPushNotificationType("Fulfilment", driverStatus, paymentStatus);
                } else
                    type = Notificationtypes.getsetPushNotificationType(getArguments().getString("request_status"), driverStatus, paymentStatus);
                String user_msg = getArguments().getString("alert");
                paymentType = getArguments().getString("payment_type");
                totalFare = getArguments().getString("total_fare");
                // With no "cancel_charge" argument, the total fare is used as the cancellation
                // charge.
                if (getArguments().containsKey("cancel_charge"))
                    cancelCharge = getArguments().getString("cancel_charge");
                else
                    cancelCharge = totalFare;
                Log.e("polyLine go payment", ".." + getArguments().getString("go_payment"));
                Log.e("Payment Status4:", payment_status);
                if (payment_status.equalsIgnoreCase("")) {
                    payment_status = paymentStatus;
                }
                if (getArguments().containsKey("go_payment")) {
                    goPayment = getArguments().getString("go_payment");
                } else
                    goPayment = "";
                // Dispatches when the type differs from the last one, when it is RC with
                // go_payment "Yes", or when the payment status changed. For example, RC again with
                // the stored status replaced by "Paid" goes through the third branch.
                if (!oldNotificationType.equalsIgnoreCase(type)) {
                    Log.e("Notification1" + oldNotificationType, "Calling" + cancelCharge);
                    oldNotificationType = type;
                    payment_status = paymentStatus;
                    getPushNotification(type, totalFare, paymentType, user_msg, requestId, cancelCharge, goPayment, driverStatus, paymentStatus);
                } else if (type.equalsIgnoreCase("RC") && goPayment.equalsIgnoreCase("Yes")) {
                    oldNotificationType = type;
                    payment_status = paymentStatus;
                    getPushNotification(type, totalFare, paymentType, user_msg, requestId, cancelCharge, goPayment, driverStatus, paymentStatus);
                } else if (!payment_status.equalsIgnoreCase(paymentStatus)) {
                    oldNotificationType = type;
                    payment_status = paymentStatus;
                    getPushNotification(type, totalFare, paymentType, user_msg, requestId, cancelCharge, goPayment, driverStatus, paymentStatus);
                }

            }
            if (getArguments().getString("type") != null) {

                String notification_msg = getArguments().getString("alert");
                type = getArguments().getString("type");
                paymentType = getArguments().getString("payment_type");
                totalFare = getArguments().getString("total_fare");
                paymentStatus = getArguments().getString("payment_status");
                Log.e("Payment Status5:", payment_status);
                if (payment_status.equalsIgnoreCase("")) {
                    payment_status = paymentStatus;
                }

                if (getArguments().containsKey("cancel_charge")) {
                    cancelCharge = getArguments().getString("cancel_charge");
                } else {
                    cancelCharge = totalFare;
                }
                if (getArguments().containsKey("go_payment")) {
                    goPayment = getArguments().getString("go_payment");
                } else
                    goPayment = "";
                if (!oldNotificationType.equalsIgnoreCase(type)) {
                    Log.e("Notification2" + oldNotificationType, "Calling" + cancelCharge);
                    oldNotificationType = type;
                    payment_status = paymentStatus;
                    getPushNotification(type, totalFare, paymentType, notification_msg, requestId, cancelCharge, goPayment, driverStatus, paymentStatus);
                } else if (type.equalsIgnoreCase("RC") && goPayment.equalsIgnoreCase("Yes")) {
                    oldNotificationType = type;
                    payment_status = paymentStatus;
                    getPushNotification(type, totalFare, paymentType, notification_msg, requestId, cancelCharge, goPayment, driverStatus, paymentStatus);
                } else if (!payment_status.equalsIgnoreCase(paymentStatus)) {
                    oldNotificationType = type;
                    payment_status = paymentStatus;
                    getPushNotification(type, totalFare, paymentType, notification_msg, requestId, cancelCharge, goPayment, driverStatus, paymentStatus);
                }
            }
        }

        isNewRequest = false;
    }

    /**
     * Moves the driver's marker to the latest tracked position, rounded to five decimals, so
     * 12.345678 becomes 12.34568. The first call creates the bike marker. Later calls need at
     * least two stored fixes, keep the driver on screen and animate the marker toward the new
     * point.
     */
    public void updateDriverLocation(String driver_lat, String driver_long, String type) {
        isPlottingDriverRoute = true;
        Log.e("DRiverLat:" + driver_lat, "DRiverLng:" + driver_long);
        Double driverLat = Double.parseDouble(driver_lat);
        driverLat = Double.parseDouble(String.format("%.5f", driverLat));
        Double driverLong = Double.parseDouble(driver_long);
        driverLong = Double.parseDouble(String.format("%.5f", driverLong));
        LatLng latLngDriver = new LatLng(driverLat, driverLong);
        Log.e("Lat: " + driverLat, "Long: " + driverLong);
        drivermarkerPoints.add(latLngDriver);
        Log.e("Position", "" + position);
        if (position == -1) {
            position = 0;
        }
        if (position == 0) {
            Log.e("PositionZZZ", "" + position);
            MarkerOptions optionsFromPosition = new MarkerOptions();
            optionsFromPosition.position(latLngDriver);
            optionsFromPosition.icon(BitmapDescriptorFactory.fromResource(R.drawable.bike_new));
            // An anchor of (1, 1) puts the icon's bottom-right corner on the coordinate.
            optionsFromPosition.anchor(1.0f, 1.0f);
            LatLng origin = new LatLng(Double.parseDouble(getArguments().getString("delivery_latitude")), Double.parseDouble(getArguments().getString("delivery_longitude")));
            Location current = new Location("reverseGeocoded");
            current.setLatitude(driverLat);
            current.setLongitude(driverLong);
            Location newcurrent = new Location("reverseGeocoded");
            newcurrent.setLatitude(Double.parseDouble(getArguments().getString("delivery_latitude")));
            newcurrent.setLongitude(Double.parseDouble(getArguments().getString("delivery_latitude")));
            float bearing = current.bearingTo(newcurrent);
            marker = mGoogleMap.addMarker(optionsFromPosition);

        } else {
            LatLng atLatLng = new LatLng(0, 0);

            if (drivermarkerPoints.size() >= 2) {
                int size = drivermarkerPoints.size();
                LatLng origin = drivermarkerPoints.get(size - 2);
                LatLng dest = drivermarkerPoints.get(size - 1);
                Location current = new Location("reverseGeocoded");
                current.setLatitude(drivermarkerPoints.get(size - 2).latitude);
                current.setLongitude(drivermarkerPoints.get(size - 2).longitude);
                Location newcurrent = new Location("reverseGeocoded");
                newcurrent.setLatitude(drivermarkerPoints.get(size - 1).latitude);
                newcurrent.setLongitude(drivermarkerPoints.get(size - 1).longitude);
                float bearing = current.bearingTo(newcurrent);
                Log.e("Bearing", "" + bearing);
                LatLngBounds.Builder bc = new LatLngBounds.Builder();
                ArrayList<LatLng> points = new ArrayList<>();
                points.add(dest);
                for (LatLng item : points) {
                    bc.include(item);
                }
                LatLngBounds bounds = bc.build();
                Log.e("DrivePlot", "" + isPlottingDriverRoute);
                if (isPlottingDriverRoute) {
                    MarkerOptions optionsFromPosition = new MarkerOptions();
                    MarkerOptions optionsToPosition = new MarkerOptions();
                    optionsToPosition.position(points.get(points.size() - 1));
                    optionsToPosition.icon(BitmapDescriptorFactory.fromResource(R.drawable.bike_new));
                    Location destination1 = new Location("Dest");
                    destination1.setLatitude(points.get(points.size() - 1).latitude);
                    destination1.setLongitude(points.get(points.size() - 1).longitude);
                    Location origin1 = new Location("Curr");
                    origin1.setLatitude(marker.getPosition().latitude);
                    origin1.setLongitude(marker.getPosition().longitude);
                    LatLng toPosition = points.get(points.size() - 1);
                    LatLngBounds curScreen = mGoogleMap.getProjection().getVisibleRegion().latLngBounds;

                    LatLngBounds.Builder bc1 = LatLngBounds.builder();
                    bc1.include(toPosition);
                    // keep the driver on screen
                    if (!curScreen.contains(toPosition)) {
                        // Recentres without changing the zoom, and only when the new position is
                        // outside the visible area.
                        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(toPosition, mGoogleMap.getCameraPosition().zoom));
                    }

                    // Identical rounded positions skip the rotation and animation, so jitter below
                    // five decimals leaves the marker still.
                    if (!marker.getPosition().equals(toPosition)) {
                        Log.e("Animating", "Marker");
                        float targetBearing = origin1.bearingTo(destination1);
                        float cameraBearing = mGoogleMap.getCameraPosition().bearing;
                        // Subtracting the camera bearing keeps the icon pointing the right way on
                        // a rotated map. Heading east (90) with the camera at 30 gives a rotation
                        // of 60.
                        float bike_bearing = targetBearing - cameraBearing;
                        marker.setRotation(bike_bearing);
                        Utils.animateMarker(marker, toPosition, false, mGoogleMap);
                    }
                }
            }
        }
        position++;


    }

    /**
     * Posts getnearestdriver for the stored coordinates. Offline, it shows the network error
     * dialog, and that includes the 30-second timer rounds.
     */
    public void getNearestDriver() {
        if (Utils.isNetworkAvailable(getActivity())) {
            new NewrequestAsync(getActivity(), "getnearestdriver").execute(new String[]{"https://api.example/APIB"});
        } else {
            Utils.shoErrorDialogue(getActivity(), getResources().getString(R.string.network_connection), "1");
        }
    }


    /**
     * Because the requests are made through the activity, this runs only when the hosting activity
     * passes the results on to its fragments. A fine-location grant creates GPSClass for the first
     * request code, or turns on the my-location layer for the second. A denial asks again right
     * away, so the prompt repeats until the user grants it or the system stops asking.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Constants.REQUEST_PERMISSION_LOCATION || requestCode == Constants.REQUEST_ACCESS_MYLOCATION) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {

                        if (requestCode == Constants.REQUEST_PERMISSION_LOCATION)
                            gpsCall = new GPSClass(getActivity(), this, this);
                        if (requestCode == Constants.REQUEST_ACCESS_MYLOCATION) {
                            mGoogleMap.setMyLocationEnabled(true);
                        }
                        // Granted.
                    } else {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Constants.REQUEST_PERMISSION_LOCATION);
                    }
                }
            }
        }

        // A CALL_PHONE grant dials "phone_nos" straight away, and a denial asks again.
        if (requestCode == Constants.CALL_PHONE) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (permission.equals(Manifest.permission.CALL_PHONE)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + getArguments().getString("phone_nos")));
                        startActivity(intent);
                        // Granted.
                    } else {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, Constants.CALL_PHONE);
                    }
                }
            }
        }
    }

    /**
     * On Android 6.0 and later with neither location permission, it asks for fine location.
     * Otherwise it creates GPSClass once and calls onCreateGPS. The permission result path creates
     * GPSClass but does not call onCreateGPS.
     */
    private void checkGPSPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Constants.REQUEST_PERMISSION_LOCATION);
        } else {
            if (gpsCall == null) {
                gpsCall = new GPSClass(getActivity(), this, this);
            }
            gpsCall.onCreateGPS();
        }
    }

    /**
     * Receives the geocoding result. A non-success code clears both the address and the search
     * field. Success shows the text stored under the result-data key. Both updates are dropped
     * when the fragment is no longer attached.
     */
    class AddressResultReceiver extends ResultReceiver {
        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, final Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            if (resultCode != Constants.SUCCESS_RESULT) {

                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resultAddress = "";
                            searchLocation.setText("");
                        }
                    });
                return;
            }
            // Get the address
            Address address = resultData.getParcelable("com.syvelix.ziptown.RESULT_ADDRESS");

            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resultAddress = resultData.getString("com.syvelix.ziptown.RESULT_DATA_KEY");
                        searchLocation.setText(resultData.getString("com.syvelix.ziptown.RESULT_DATA_KEY"));
                    }
                });

        }
    }

    /**
     * One-shot request task named by a service string. doInBackground builds the JSON body for
     * that service, and onPostExecute handles the reply for that same service. A new instance is
     * needed for each call.
     */
    class NewrequestAsync extends AsyncTask<String, String, String> {
        Context context;
        String URLMethod;

        public NewrequestAsync(Context mcontext, String method) {
            this.context = mcontext;
            this.URLMethod = method;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Operator precedence groups this as (not tracking and not a timer round) or details.
            // A manual nearest-driver request after a place pick shows the dialog. A timer round
            // or a tracking poll does not. requestdetailsforcustomer always shows it.
            if (!(URLMethod.equalsIgnoreCase("trackdriverforrequest")) && (!isDriverTimerRunning) || URLMethod.equalsIgnoreCase("requestdetailsforcustomer")) {
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                }
                if (URLMethod.equalsIgnoreCase("getnearestdriver"))
                    request_pickyp_lay.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                String output = null;
                //Creating the JSONObject and adding value and key pair.
                JSONObject json_data = new JSONObject();
                JSONObject json_input = new JSONObject();
                // The body has the form {"data": {"service": ..., "access_token": ..., "user_id":
                // ..., ...}}. Nearest-driver requests add the coordinates and the app's version
                // code. With a zero coordinate the task is cancelled instead, so AsyncTask will
                // not call onPostExecute for it.
                if (URLMethod.equalsIgnoreCase("getnearestdriver")) {
                    if (myLocationLatitude != 0 && myLocationLatitude != 0 && myLocationLongitude != 0 && myLocationLongitude != 0) {
                        json_input.put("service", "getnearestdriver");
                        json_input.put("access_token", PreferenceStorage.getAccessToken(context));
                        json_input.put("user_id", PreferenceStorage.getUserId(context));
                        json_input.put("latitude", myLocationLatitude);
                        json_input.put("longitude", myLocationLongitude);
                        PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                        int versionCode = pInfo.versionCode;
                        json_input.put("app_version", versionCode);
                        json_data.put("data", json_input);
                    } else {
                        cancel(true);
                    }
                }

                if (URLMethod.equalsIgnoreCase("changerequeststatusbyuser")) {
                    json_input.put("service", "changerequeststatusbyuser");
                    json_input.put("access_token", PreferenceStorage.getAccessToken(context));
                    json_input.put("user_id", PreferenceStorage.getUserId(context));
                    // Request-specific services all send request_id from the arguments, not
                    // requestId.
                    json_input.put("requests_id", request_id);
                    json_input.put("requests_status", "Cancelled");
                    json_data.put("data", json_input);
                }
                if (URLMethod.equalsIgnoreCase("trackdriverforrequest")) {
                    json_input.put("service", "trackdriverforrequest");
                    json_input.put("access_token", PreferenceStorage.getAccessToken(context));
                    json_input.put("user_id", PreferenceStorage.getUserId(context));
                    json_input.put("requests_id", request_id);
                    json_data.put("data", json_input);
                }

                if (URLMethod.equalsIgnoreCase("changerequestpaymentstatus")) {
                    json_input.put("service", "changerequestpaymentstatus");
                    json_input.put("access_token", PreferenceStorage.getAccessToken(context));
                    json_input.put("user_id", PreferenceStorage.getUserId(context));
                    json_input.put("requests_id", request_id);
                    json_data.put("data", json_input);
                }
                if (URLMethod.equalsIgnoreCase("requestdetailsforcustomer")) {
                    json_input.put("service", "requestdetailsforcustomer");
                    json_input.put("access_token", PreferenceStorage.getAccessToken(context));
                    json_input.put("user_id", PreferenceStorage.getUserId(context));
                    json_input.put("requests_id", request_id);
                    json_data.put("data", json_input);
                }

                Log.e("Input:", URLMethod);
                // A failed connection returns "NO_DATA". Exceptions while building the body return
                // null. Neither parses as JSON in onPostExecute, so both end in its catch block.
                HttpURLConnection httpURLConnection = null;
                try {
                    ConnectionClass connectionClass = new ConnectionClass(getActivity());
                    httpURLConnection = connectionClass.createConnection();
                    connectionClass.setData(httpURLConnection.getOutputStream(), json_data.toString());
                    output = connectionClass.fetchOutput(httpURLConnection.getInputStream());
                    Log.e("USERS", "Users Output:" + output);
                } catch (Exception e) {
                    e.printStackTrace();
                    return "NO_DATA";
                } finally {
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }
                return output;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                JSONObject jsonObject = new JSONObject(response);
                JSONObject data_object = jsonObject.getJSONObject("data");
                String status = data_object.getString("status");
                Log.e("USER data", data_object.toString());

                if (status.equalsIgnoreCase("Success")) {
                    if (URLMethod.equalsIgnoreCase("getnearestdriver")) {

                        isDriverTimerRunning = false;
                        DriversAvailable = true;
                        // Clears the map and redraws one bike marker per nearby driver. One
                        // MarkerOptions object is reused, and each addMarker call takes its
                        // position at the time of the call. An empty "nearest_user" array throws
                        // at the first getJSONObject(0), which ends in the catch.
                        mGoogleMap.clear();
                        txtrequest_pickup.setText(getResources().getString(R.string.request_pickup));
                        txtEAT.setVisibility(View.VISIBLE);
                        arrow.setVisibility(View.VISIBLE);
                        service_opening_time = data_object.getString("service_opening_time");
                        service_closing_time = data_object.getString("service_closing_time");
                        String timing_text = getActivity().getResources().getString(R.string.timint_text, service_opening_time, service_closing_time);
                        timingText.setText(timing_text);
                        timingText.setVisibility(View.VISIBLE);
                        jsonNearestUser = data_object.getJSONArray("nearest_user");
                        LatLng latLngMyLocation = new LatLng(myLocationLatitude, myLocationLongitude);
                        MarkerOptions optionsFromPosition = new MarkerOptions();
                        for (int i = 0; i < jsonNearestUser.length(); i++) {
                            JSONObject jo = jsonNearestUser.getJSONObject(i);
                            Log.e("USER data" + jo.getString("duration"), jo.toString());
                            double lat = jo.getDouble("latitude");
                            double longi = jo.getDouble("longitude");
                            LatLng latLng1 = new LatLng(lat, longi);
                            optionsFromPosition.position(latLng1);
                            optionsFromPosition.icon(BitmapDescriptorFactory.fromResource(R.drawable.bike_small));
                            marker1 = mGoogleMap.addMarker(optionsFromPosition);
                        }
                        Log.e("Distance Time", jsonNearestUser.getJSONObject(0).getString("duration"));
                        // The night-charge window is kept in these fields for the pickup button
                        // and also saved in preferences, along with the maximum serviceable
                        // distance.
                        night_charge_from = data_object.getString("night_charge_from_time");
                        night_charge_to = data_object.getString("night_charge_to_time");
                        PreferenceStorage.setNightChargeFrom(night_charge_from, getActivity());
                        PreferenceStorage.setNightChargeTo(night_charge_to, getActivity());
                        PreferenceStorage.setMaxServicableDistance(data_object.getString("max_serviceable_distance"), getActivity());
                        Log.e("NightFrom " + night_charge_from, "To " + night_charge_to);
                        ETA = jsonNearestUser.getJSONObject(0).getString("duration");
                        String estimatedTime = "";
                        // Splits the first driver's duration on spaces. Four words become two
                        // lines, so "1 hour 5 mins" shows as "1 hour" over "5 mins". Two words
                        // split into two lines, so "7 mins" shows "7" over "mins". Any other word
                        // count leaves the label empty.
                        String[] ETA_arr = ETA.split(" ");
                        if (ETA_arr.length == 4) {
                            estimatedTime = ETA_arr[0] + " " + ETA_arr[1] + "\n" + ETA_arr[2] + " " + ETA_arr[3];
                        }
                        if (ETA_arr.length == 2) {
                            estimatedTime = ETA_arr[0] + "\n" + ETA_arr[1];
                        }
                        txtEAT.setText("" + estimatedTime);
                        request_pickyp_lay.setVisibility(View.VISIBLE);
                    }

                    if (URLMethod.equalsIgnoreCase("changerequestpaymentstatus")) {
                        if (timer != null) {
                            timer.cancel();
                        }
                        callHomeActivity();
                    }

                    // After a cancellation, a free one stops tracking, clears the stored request
                    // and goes home. A paid one polls tracking once, so the charge comes back as a
                    // status and its dialog offers payment.
                    if (URLMethod.equalsIgnoreCase("changerequeststatusbyuser")) {
                        if (!isPaidCancel) {
                            if (timer != null) {
                                timer.cancel();
                            }
                            PreferenceStorage.setReuestId(getActivity(), "");
                            PreferenceStorage.setPaytmStatus(getActivity(), "", "");
                            callHomeActivity();
                        } else {
                            new NewrequestAsync(getActivity(), "trackdriverforrequest").execute(new String[]{"https://api.example/APIB"});
                        }
                    }


                    // Tracking reply: works out the type with Notificationtypes, updates the
                    // started flag and the status text, and dispatches using the same three rules
                    // as the other sources. It then moves the driver marker unless the request has
                    // ended.
                    if (URLMethod.equalsIgnoreCase("trackdriverforrequest")) {
                        Log.e("Success", response);
                        String req_status = data_object.getString("request_status");
                        String paymentStatus = data_object.getString("payment_status");
                        user_msg = data_object.getString("user_msg");
                        total_fare = data_object.getString("total_fare");
                        payment_type = data_object.getString("payment_type");
                        Log.e("Req " + request_id, req_status);
                        isViewDetailsPressed = false;
                        user_msg = data_object.getString("user_msg");
                        String driver_status = data_object.getString("driver_status");
                        String type = Notificationtypes.getsetPushNotificationType(data_object.getString("request_status"), driver_status, paymentStatus);
                        String payment_type = data_object.getString("payment_type");
                        String cancel_charge;
                        if (data_object.has("cancel_charge"))
                            cancel_charge = data_object.getString("cancel_charge");
                        else
                            cancel_charge = total_fare;

                        Log.e("Payment Status1:", payment_status);
                        Log.e("Notification3:" + total_fare, payment_status + " PaymnetStatus:" + paymentStatus);
                        if (data_object.has("go_payment"))
                            goPayment = data_object.getString("go_payment");
                        if (isViewDetailsPressed) {
                            Intent intent = new Intent(getActivity(), RequestHistory_Detail.class);
                            intent.putExtra("data", "newrequest");
                            intent.putExtra("position", 0);
                            getActivity().startActivity(intent);
                        } else {

                            if (type.equalsIgnoreCase("RN")) {
                                isRequestInitiated = false;
                            } else {
                                isRequestInitiated = true;
                            }

                            Log.e("Notification3" + oldNotificationType, "Calling" + cancel_charge);
                            requestId = request_id;
                            Log.e("Payment Status6:", payment_status);
                            if (payment_status.equalsIgnoreCase("")) {
                                payment_status = paymentStatus;
                            }

                            if (!oldNotificationType.equalsIgnoreCase(type)) {
                                if (driverStatus != null) {
                                    if (user_msg.equalsIgnoreCase("")) {
                                        driverStatus.setText("Your driver is on the way.");
                                    } else {
                                        driverStatus.setText(user_msg);
                                    }
                                    startTextViewAnimation(driverStatus);
                                }
                                oldNotificationType = type;
                                payment_status = paymentStatus;
                                getPushNotification(type, total_fare, payment_type, user_msg, request_id, cancel_charge, goPayment, driver_status, paymentStatus);

                            } else if (req_status.equalsIgnoreCase("RC") && goPayment.equalsIgnoreCase("Yes")) {
                                oldNotificationType = type;
                                payment_status = paymentStatus;
                                getPushNotification(type, total_fare, payment_type, user_msg, request_id, cancel_charge, goPayment, driver_status, paymentStatus);
                            } else if (!payment_status.equalsIgnoreCase(paymentStatus)) {
                                oldNotificationType = type;
                                payment_status = paymentStatus;
                                getPushNotification(type, total_fare, payment_type, user_msg, request_id, cancel_charge, goPayment, driver_status, paymentStatus);
                            }

                        }
                        // NewRequestDialog runs synchronously inside the dispatch above and sets
                        // isRequestCompleted there. A terminal reply therefore shows its dialog
                        // without moving the marker.
                        if (!isRequestCompleted) {
                            updateDriverLocation(data_object.getString("driver_latitude"), data_object.getString("driver_longitude"), type);
                        }

                    }

                    // Details reply: turns the request into a single RequestHistoryInfosets in
                    // mArrayList, copies the return flag and fare into the fields, and dispatches
                    // the raw request_status as the type, without Notificationtypes.
                    if (URLMethod.equalsIgnoreCase("requestdetailsforcustomer")) {
                        Log.e("HeraSuccess", response);
                        JSONObject jsonObj = data_object;
                        String user_name = jsonObj.getString("driver_first_name") + " " + jsonObj.getString("driver_last_name");
                        Log.e("JSONOBJECT: " + user_name, "" + jsonObj.toString());
                        String request_date = jsonObj.getString("request_date_time");
                        SimpleDateFormat inputsdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // Reformats the request time from "yyyy-MM-dd HH:mm:ss" to "dd MMM yyyy
                        // hh:mm a", so a 14:05:00 time shows as 02:05 PM. A parse failure ends in
                        // the catch.
                        Date newDate = inputsdf.parse(request_date);
                        inputsdf = new SimpleDateFormat("dd MMM yyyy hh:mm a");
                        request_date = inputsdf.format(newDate);
                        String request_status = jsonObj.getString("request_status");
                        String driver_status = jsonObj.getString("driver_status");
                        String driver_pic = jsonObj.getString("driver_profile_photo_url");
                        String rate_card = jsonObj.getString("request_image");
                        String req_id = jsonObj.getString("request_id");
                        String req_status = jsonObj.getString("request_status");
                        String pickup_address = jsonObj.getString("pickup_address");
                        String delivery_address = jsonObj.getString("delivery_address");
                        String return_flag = jsonObj.getString("return_flag");
                        String reason_by_admin = "";
                        if (jsonObj.has("reason_by_admin")) {
                            reason_by_admin = jsonObj.getString("reason_by_admin");
                        }
                        returnDelivery = return_flag;
                        total_fare = jsonObj.getString("total_amount_paid");
                        String review = "";
                        String distance_travelled = "";
                        String time_taken = "";
                        String cancel_charge;
                        if (jsonObj.has("comment_by_driver")) {
                            review = jsonObj.getString("comment_by_driver");
                        }
                        if (jsonObj.has("cancel_charge")) {
                            cancel_charge = jsonObj.getString("cancel_charge");
                        } else {
                            cancel_charge = total_fare;
                        }
                        if (jsonObj.has("total_distance_travelled")) {
                            distance_travelled = jsonObj.getString("total_distance_travelled") + " kms";
                        }
                        if (jsonObj.has("total_time_taken")) {
                            time_taken = jsonObj.getString("total_time_taken") + " mins";
                        }
                        Log.e("Status", req_status);
                        String request_price = "";
                        if (jsonObj.has("total_amount_paid")) {
                            request_price = jsonObj.getString("total_amount_paid");
                        }
                        String reason_id = "";
                        if (jsonObj.has("reason_id_by_driver")) {
                            reason_id = jsonObj.getString("reason_id_by_driver");
                        }
                        goPayment = jsonObj.getString("go_payment");
                        String paymentStatus = jsonObj.getString("payment_status");
                        String pickup_contact_name = "";
                        String delivery_contact_name = "";
                        if (jsonObj.has("pickup_contact_name")) {
                            pickup_contact_name = jsonObj.getString("pickup_contact_name");
                        }
                        if (jsonObj.has("delivery_contact_name")) {
                            delivery_contact_name = jsonObj.getString("delivery_contact_name");
                        }

                        mArrayList = new ArrayList<>();
                        mArrayList.add(new RequestHistoryInfosets(user_name, request_date, request_price, driver_pic, request_status, req_id, req_status, delivery_address, pickup_address, distance_travelled, time_taken, return_flag, review, cancel_charge, reason_id, driver_status, reason_by_admin, pickup_contact_name, delivery_contact_name));

                        if (isViewDetailsPressed) {
                            Intent intent = new Intent(getActivity(), RequestHistory_Detail.class);
                            intent.putExtra("data", "newrequest");
                            intent.putExtra("position", 0);
                            getActivity().startActivity(intent);
                        }

                        Log.e("Payment Status2:", payment_status);
                        if (payment_status.equalsIgnoreCase("")) {
                            payment_status = paymentStatus;
                        }
                        Log.e("Notification", "" + cancel_charge);
                        requestId = req_id;
                        // In this branch the dispatch runs only when the confirmed layout's status
                        // view exists, so the request layout never sees a changed-type dispatch
                        // from this reply.
                        if (!oldNotificationType.equalsIgnoreCase(req_status)) {
                            Log.e("tackAsync " + oldNotificationType, req_status);
                            if (driverStatus != null) {
                                if (user_msg.equalsIgnoreCase("")) {
                                    driverStatus.setText("Your driver is on the way.");
                                } else {
                                    driverStatus.setText(user_msg);
                                }
                                startTextViewAnimation(driverStatus);
                                oldNotificationType = req_status;
                                payment_status = paymentStatus;
                                getPushNotification(req_status, total_fare, payment_type, user_msg, req_id, cancel_charge, goPayment, driver_status, paymentStatus);
                            }

                        } else if (req_status.equalsIgnoreCase("RC") && goPayment.equalsIgnoreCase("Yes")) {
                            oldNotificationType = req_status;
                            payment_status = paymentStatus;
                            getPushNotification(req_status, total_fare, payment_type, user_msg, req_id, cancel_charge, goPayment, driver_status, paymentStatus);
                        } else if (!payment_status.equalsIgnoreCase(paymentStatus)) {
                            oldNotificationType = req_status;
                            payment_status = paymentStatus;
                            getPushNotification(req_status, total_fare, payment_type, user_msg, req_id, cancel_charge, goPayment, driver_status, paymentStatus);
                        }
                    }
                } else {
                    // A nearest-driver failure without service hours shows the server error. With
                    // hours, the timing text is updated. ErrorCode 46 whose Error lacks "cannot
                    // blank" quietly shows the no-drivers state. Any other code shows that state
                    // and also the server error.
                    if (URLMethod.equalsIgnoreCase("getnearestdriver")) {
                        if (!data_object.has("service_opening_time")) {
                            Utils.shoErrorDialogue(getActivity(), data_object.getString("Error"), "" + data_object.getString("ErrorCode"));
                        } else {
                            isDriverTimerRunning = false;
                            service_opening_time = data_object.getString("service_opening_time");
                            service_closing_time = data_object.getString("service_closing_time");
                            String timing_text = getActivity().getResources().getString(R.string.timint_text, service_opening_time, service_closing_time);
                            timingText.setText(timing_text);
                            timingText.setVisibility(View.VISIBLE);
                            if (Integer.toString(data_object.getInt("ErrorCode")).equalsIgnoreCase("46") && !data_object.getString("Error").contains("cannot blank")) {
                                if (request_pickyp_lay != null) {
                                    Log.e("Error2:", data_object.getString("ErrorCode"));
                                    DriversAvailable = false;
                                    txtEAT.setText("");
                                    if (marker1 != null) {
                                        // The map is cleared only when nearby-driver markers were
                                        // drawn before.
                                        mGoogleMap.clear();
                                    }
                                    txtrequest_pickup.setText(" " + getResources().getString(R.string.no_drivers));
                                    txtEAT.setVisibility(View.GONE);
                                    arrow.setVisibility(View.GONE);
                                }
                            } else {
                                txtEAT.setText("");
                                if (marker1 != null) {
                                    mGoogleMap.clear();
                                }
                                txtrequest_pickup.setText(" " + getResources().getString(R.string.no_drivers));
                                txtEAT.setVisibility(View.GONE);
                                arrow.setVisibility(View.GONE);
                                Utils.shoErrorDialogue(getActivity(), data_object.getString("Error"), "" + data_object.getInt("ErrorCode"));

                            }
                        }
                    } else
                        Utils.shoErrorDialogue(getActivity(), data_object.getString("Error"), "" + data_object.getInt("ErrorCode"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // a failed request the user waited on is told; the timers' own rounds stay quiet
                if (getActivity() != null && !URLMethod.equalsIgnoreCase("trackdriverforrequest") && !isDriverTimerRunning)
                    Utils.shoErrorDialogue(getActivity(), getResources().getString(R.string.request_failed), "1");
            }

        }

    }

}
