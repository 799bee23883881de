/*
 * Shows a confirmed ride request. The driver's photo, name, biography and call button come from
 * intent extras, and a map draws a route between two fixed coordinates. initializeMap gets the map
 * and starts a MapDirectionClass.DownloadTask for the directions URL. The route arrives in
 * onPolyLineComplted, which adds end markers, draws the polyline and moves the camera at a zoom
 * chosen from parser's distance. initializeMap does its work only while mGoogleMap is null, so
 * onResume tries again only when no map was obtained.
 */
package com.syvelix.ziptown;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.syvelix.ziptown.classes.MapDirectionClass;
import com.syvelix.ziptown.utils.HeaderTitle;
import com.syvelix.ziptown.utils.Utils;

import java.util.ArrayList;

public class RequestConfirmed extends AppCompatActivity implements MapDirectionClass.MapDirectionInterface {

    private static final String TAG = "RequestConfirmed";
    private GoogleMap mGoogleMap;
    /**
     * Builds the directions URL and supplies the distance that getZoomLevel reads.
     */
    private MapDirectionClass parser;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = HeaderTitle.setHeader(getResources().getString(R.string.request), this);
        setContentView(R.layout.request_confirmed);
        ImageButton info = (ImageButton) view.findViewById(R.id.info);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        info.setVisibility(View.VISIBLE);
        Utils.setStatusBarColor(RequestConfirmed.this);
        // Must be created before initializeMap runs, because initializeMap calls
        // parser.getDirectionsUrl.
        parser = new MapDirectionClass(this);
        try {
            // Loading map
            initializeMap();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without a map (none given or initializeMap threw) onResume tries again.
        if (mGoogleMap != null)
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        ImageView driver_pic = (ImageView) findViewById(R.id.driver_pic);
        TextView driver_name = (TextView) findViewById(R.id.driver_name);
        TextView driver_info = (TextView) findViewById(R.id.driver_info);
        ImageButton call_btn = (ImageButton) findViewById(R.id.call_btn);

        // Turns the photo string extra into a bitmap; a null result keeps the layout's default
        // image.
        Bitmap bmp = Utils.stringToBitmap(RequestConfirmed.this, getIntent().getStringExtra("driver_profile_photo_url"));
        if (bmp != null)
            driver_pic.setImageBitmap(bmp);

        driver_name.setText(getIntent().getStringExtra("driver_name"));
        // The biography is optional; without it driver_info keeps its layout text.
        if (getIntent().getStringExtra("biography") != null)
            driver_info.setText(getIntent().getStringExtra("biography"));

        call_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL places the call directly to the phone_nos extra after the tel:
                // scheme, which Android allows only with the CALL_PHONE permission.
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + getIntent().getStringExtra("phone_nos")));
                startActivity(intent);
            }
        });
    }

    private void initializeMap() {
        LatLng origin = new LatLng(18.5993, 73.7625);
        LatLng dest = new LatLng(18.5004866, 73.8668996);

        // Guards the whole setup, so once a map is obtained, later calls from onResume do nothing
        // and send no second route request.
        if (mGoogleMap == null) {
            // getMap can return null when the map is not yet ready, which the checks below handle.
            mGoogleMap = ((MapFragment) getFragmentManager().findFragmentById(
                    R.id.map)).getMap();

            ArrayList<LatLng> markerPoints = new ArrayList<LatLng>();
            // Already two locations
            if (markerPoints.size() > 1) {
                markerPoints.clear();
                mGoogleMap.clear();
            }
            // Adding new item to the ArrayList
            markerPoints.add(origin);
            markerPoints.add(dest);
            // Checks, whether start and end locations are captured; no route without a map
            if (mGoogleMap != null && markerPoints.size() >= 2) {
                LatLng origin1 = markerPoints.get(0);
                LatLng dest1 = markerPoints.get(1);
                // Getting URL to the Google Directions API
                String url = parser.getDirectionsUrl(origin1, dest1);
                MapDirectionClass tasks = new MapDirectionClass(RequestConfirmed.this);
                // Getting all the points in-between source and destination
                MapDirectionClass.DownloadTask downloadTask = tasks.new DownloadTask();
                // Start downloading json data from Google Directions
                // API
                downloadTask.execute(new String[]{url});
            }
            // check if map is created successfully or not
            if (mGoogleMap == null) {
                Toast.makeText(getApplicationContext(), "Sorry! unable to create map", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * points is null when no route came back; the request-failed message is shown instead.
     */
    @Override
    public void onPolyLineComplted(PolylineOptions lineOptions, ArrayList<LatLng> points) {
        if (points == null) {
            Utils.shoErrorDialogue(RequestConfirmed.this, getResources().getString(R.string.request_failed), "1");
            return;
        }
        // The first and last route points get the same circle icon, marking the start and end of
        // the route.
        MarkerOptions fromPosition = new MarkerOptions();
        MarkerOptions toPosition = new MarkerOptions();
        fromPosition.position(points.get(0));
        toPosition.position(points.get(points.size() - 1));
        fromPosition.icon(BitmapDescriptorFactory.fromResource(R.drawable.circle));
        toPosition.icon(BitmapDescriptorFactory.fromResource(R.drawable.circle));
        mGoogleMap.addMarker(fromPosition);
        mGoogleMap.addMarker(toPosition);
        // The camera target is the point at index size/2.5, truncated. For example, 25 points give
        // index 10 and 10 points give index 4, a point before the middle of the route.
        CameraPosition cameraPosition = new CameraPosition.Builder().target(points.get((int) (points.size() / 2.5))).zoom(getZoomLevel()).build();

        Log.e("Lat", "Lat:" + String.valueOf(points.get(0)) + ";" + points.size() + ";" + String.valueOf(points.get((int) (points.size() / 2.5))));

        mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        mGoogleMap.addPolyline(lineOptions);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Loading map
            initializeMap();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Maps the distance to a zoom level: up to 5 gives 14, up to 15 gives 13, up to 25 gives 11,
     * and anything larger gives 9. For example, a distance of 12 gives 13.
     */
    private int getZoomLevel() {
        float distance = parser.returnDistance();
        int max_zoom = 14;
        if (distance <= 5)
            max_zoom = 14;
        else if (distance <= 15)
            max_zoom = 13;
        else if (distance <= 25)
            max_zoom = 11;
        else
            max_zoom = 9;

        return max_zoom;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the reverse slide animation as the activity closes.
        overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
    }

}
