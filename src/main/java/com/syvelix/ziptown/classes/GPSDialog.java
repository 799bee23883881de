/*
 * Checks both location providers and, only when neither is enabled, shows a dialog whose positive
 * button opens the system location settings and whose negative button closes it.
 */
package com.syvelix.ziptown.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.syvelix.ziptown.R;

/**
 * Asks the user to switch location on when both the GPS and the network provider are off.
 */
public class GPSDialog {

    public static void gpsUpdatedDialog(final Activity activity) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // With either provider on, the method returns without a dialog; it does not wait for the
        // user or report the choice, so a caller learns the outcome only by checking the providers
        // again later.
        if (!gpsEnabled && !networkEnabled) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setMessage(activity.getResources().getString(R.string.gps_dialog_message));
            dialog.setPositiveButton(activity.getResources().getString(R.string.gps_dialog_settings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // The settings screen opens on top of activity; nothing here reacts when the
                    // user comes back.
                    activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            });
            dialog.setNegativeButton(activity.getResources().getString(R.string.gps_dialog_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                }
            });
            dialog.show();
        }
    }
}
