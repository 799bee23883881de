/*
 * Each intent is one lookup, handled on the IntentService's worker thread. The code reads the
 * receiver and fetch type, asks Geocoder for at most one result, and turns I/O or argument errors
 * into a message. It then sends exactly one result to the receiver, success or failure.
 */
package com.syvelix.ziptown.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.syvelix.ziptown.utils.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Looks up an address with the device's Geocoder, from a point (USE_ADDRESS_LOCATION) or from a
 * name (USE_ADDRESS_NAME), and answers the caller's ResultReceiver: SUCCESS_RESULT with the
 * address lines joined by ", " and the Address itself, or FAILURE_RESULT with a message.
 */
public class GeocodeAddressIntentService extends IntentService {

    private static final String TAG = "GeocodeAddressService";

    public GeocodeAddressIntentService() {
        // The name is given to the service's worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The caller must put its ResultReceiver here, since every path ends by sending to it.
        ResultReceiver resultReceiver = intent.getParcelableExtra(Constants.RECEIVER);
        // Any fetch type that is not USE_ADDRESS_NAME takes the coordinate branch below.
        int fetchType = intent.getIntExtra(Constants.FETCH_TYPE_EXTRA, 0);
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        List<Address> addresses = null;
        // Starts empty so the check below can tell a thrown error from a lookup that simply found
        // nothing.
        String errorMessage = "";

        try {
            if (fetchType == Constants.USE_ADDRESS_NAME) {
                String name = intent.getStringExtra(Constants.LOCATION_NAME_DATA_EXTRA);
                addresses = geocoder.getFromLocationName(name, 1);
            } else {
                // Missing coordinates default to 0,0 and are still looked up.
                double latitude = intent.getDoubleExtra(Constants.LOCATION_LATITUDE_DATA_EXTRA, 0);
                double longitude = intent.getDoubleExtra(Constants.LOCATION_LONGITUDE_DATA_EXTRA, 0);
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
            }
        } catch (IOException e) {
            errorMessage = "Service not available";
            Log.e(TAG, errorMessage, e);
        } catch (IllegalArgumentException e) {
            errorMessage = "Invalid location";
            Log.e(TAG, errorMessage, e);
        }

        // A thrown error leaves addresses null and an empty result leaves it empty, and both land
        // here; a message set by a catch is kept, otherwise "No address found" is sent.
        if (addresses == null || addresses.size() == 0) {
            if (errorMessage.isEmpty()) {
                errorMessage = "No address found";
            }
            Bundle bundle = new Bundle();
            bundle.putString(Constants.RESULT_DATA_KEY, errorMessage);
            resultReceiver.send(Constants.FAILURE_RESULT, bundle);
        } else {
            Address address = addresses.get(0);
            ArrayList<String> addressFragments = new ArrayList<String>();
            // The bound is inclusive because getMaxAddressLineIndex is the last index, or -1 when
            // there are no lines, so the loop then adds nothing; lines "A" and "B" are sent as "A,
            // B".
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                addressFragments.add(address.getAddressLine(i));
            }
            Bundle bundle = new Bundle();
            bundle.putString(Constants.RESULT_DATA_KEY, TextUtils.join(", ", addressFragments));
            // The Address object goes along with the text so its coordinates and fields reach the
            // receiver.
            bundle.putParcelable(Constants.RESULT_ADDRESS, address);
            resultReceiver.send(Constants.SUCCESS_RESULT, bundle);
        }
    }
}
