/*
 * Runs on the IntentService worker thread, since InstanceID.getToken blocks on the network. The
 * flag is true when a token comes back and false on any exception. The broadcast goes out in both
 * cases, so a listener must read the flag to learn the outcome.
 */
package com.syvelix.ziptown.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.syvelix.ziptown.R;
import com.syvelix.ziptown.utils.PreferenceStorage;

/**
 * Gets this install's push token, records whether that worked under "sentTokenToServer" and
 * tells SignInActivity with the local "registrationComplete" broadcast.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_sender_id), "GCM");
            Log.i(TAG, "GCM Registration Token: " + token);
            sharedPreferences.edit().putBoolean(PreferenceStorage.SENT_TOKEN_TO_SERVER, true).apply();
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean(PreferenceStorage.SENT_TOKEN_TO_SERVER, false).apply();
        }
        // Sent after the flag is written; apply() updates the in-memory preferences at once, so a
        // receiver already reads the new value.
        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
