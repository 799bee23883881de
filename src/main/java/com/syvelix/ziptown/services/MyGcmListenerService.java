/*
 * Turns each incoming GCM push into either an in-app broadcast or a system notification.
 * onMessageReceived copies the alert, request id, type, fare, payment and driver-status values out
 * of the Bundle, and drops the push when a request id is already stored and differs. It then
 * checks whether the app's own process is in the foreground. In the foreground it broadcasts the
 * values to receivers in this package, and also posts a notification for type RPSCBA; otherwise
 * only sendNotification runs, building the tap intent and the notification with icons from
 * getNotificationIcon and getLargeIcon.
 */
package com.syvelix.ziptown.services;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.syvelix.ziptown.HomeActivity;
import com.syvelix.ziptown.R;
import com.syvelix.ziptown.SignInActivity;
import com.syvelix.ziptown.utils.PreferenceStorage;

import java.util.List;

public class MyGcmListenerService extends GcmListenerService {

    /**
     * These extra keys are shared by the broadcast and the notification intent, and both paths put
     * "no" and "true" under them.
     */
    public static final String REQUEST_ASSIGNED = "request_assigned";
    public static final String REQUEST_ASSIGNED_DIALOG = "request_assigned_dialog";
    private static final String TAG = "MyGcmListenerService";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("alert");
        String request_id = data.getString("requests_id");
        String type = data.getString("type");
         String total_fare = "",payment_type="",driverStatus="" ;




        payment_type = data.getString("payment_type");
        if (data.containsKey("driver_status"))
            driverStatus = data.getString("driver_status");

        String goPayment = "", paymentStatus = "";

        if (data.containsKey("reason")) {
            message = message + " Reason- " + data.getString("reason");
        }

        if (data.containsKey("payment_status"))
            paymentStatus = data.getString("payment_status");

        if (data.containsKey("go_payment"))
            goPayment = data.getString("go_payment");

        // Order matters here: cancel_charge is read first and total_fare overwrites it when both
        // are present. The single result is later sent under both the total_fare and cancel_charge
        // keys, so a push with cancel_charge 5 and total_fare 20 yields 20 for both.
        if (data.containsKey("cancel_charge"))
            total_fare = data.getString("cancel_charge");

        if (data.containsKey("total_fare"))
            total_fare = data.getString("total_fare");


        Log.d(TAG, "From: " + data);
        Log.d(TAG + ":" + total_fare, "Message: " + message);
        if (from.startsWith("/topics/")) {
            // message received from some topic.
        }


        // The app counts as in the foreground when its own process is the one the user sees; the
        // task list cannot tell, as from Android 5.0 it holds only the app's own tasks.
        String packageName = "";
        List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningAppProcesses();
        // getRunningAppProcesses can return null, in which case packageName stays empty and the
        // push is handled as if the app were in the background.
        if (processes != null)
            for (ActivityManager.RunningAppProcessInfo process : processes)
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && process.processName.equals(getPackageName()))
                    packageName = process.processName;
        Log.e(TAG, packageName);

        Log.e(TAG, PreferenceStorage.getReuestId(this) + " * " + request_id);

        // With no stored request id, every push passes. With one, only pushes whose requests_id
        // matches it, ignoring case, go on: a stored "12" passes a push for "12" but drops "13",
        // and a push lacking requests_id is dropped too.
        if (!PreferenceStorage.getReuestId(this).equalsIgnoreCase("") && !PreferenceStorage.getReuestId(this).equalsIgnoreCase(request_id))
            return;

        // packageName is either empty or this app's process name, so this branch runs only when
        // that process name equals the literal package name.
        if (packageName.equalsIgnoreCase("com.syvelix.ziptown")) {
            Log.e(TAG, "App running");

            Intent i = new Intent("com.syvelix.ziptown.NOTIFICATION_INTENT");
            i.putExtra(REQUEST_ASSIGNED, "no");
            i.putExtra(REQUEST_ASSIGNED_DIALOG, "true");
            i.putExtra("alert", message);
            i.putExtra("requests_id", request_id);
            i.putExtra("type", type);
            i.putExtra("total_fare", total_fare);
            i.putExtra("payment_type", payment_type);
            i.putExtra("cancel_charge", total_fare);
            i.putExtra("driver_status", driverStatus);
            i.putExtra("payment_status", paymentStatus);
            i.putExtra("go_payment", goPayment);
            // Restricting the broadcast to this package keeps receivers in other apps from getting
            // the request and fare values.
            i.setPackage(getPackageName());


            sendBroadcast(i);

            // A foreground RPSCBA push gets both the broadcast and a notification, and the fare
            // goes in twice, filling both total_fare and cancel_charge.
            if (type.equalsIgnoreCase("RPSCBA"))
                sendNotification(message, request_id, type, total_fare, payment_type, total_fare, goPayment, driverStatus, paymentStatus);


        } else {
            Log.e(TAG, "App not running");
            sendNotification(message, request_id, type,total_fare,payment_type,total_fare ,goPayment,driverStatus,paymentStatus);
        }
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param message GCM message received.
     */
    private void sendNotification(String message, String request_id, String type,String total_fare,String payment_type,String cancel_charge,  String go_payment, String driver_status, String payment_status) {
        Log.e("call", ".." + PreferenceStorage.getUserId(this));
        Intent intent;

        // An empty stored user id sends the tap to SignInActivity, otherwise to HomeActivity, with
        // the same extras either way.
        if (PreferenceStorage.getUserId(this).equalsIgnoreCase(""))
            intent = new Intent(this, SignInActivity.class);
        else
            intent = new Intent(this, HomeActivity.class);

        intent.putExtra(REQUEST_ASSIGNED, "no");
        intent.putExtra(REQUEST_ASSIGNED_DIALOG, "true");
        intent.putExtra("alert", message);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("requests_id", request_id);
        intent.putExtra("type", type);
        intent.putExtra("total_fare",total_fare);
        intent.putExtra("payment_type",payment_type);
        intent.putExtra("cancel_charge", cancel_charge);
        intent.putExtra("driver_status", driver_status);
        intent.putExtra("payment_status", payment_status);
        intent.putExtra("go_payment", go_payment);
        // PendingIntents match on target component and request code, not on extras. With code 0
        // and FLAG_UPDATE_CURRENT, a newer push to the same activity replaces the extras of any
        // pending one, so tapping opens the newest values.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setLargeIcon(getLargeIcon(this));
            notificationBuilder.setSmallIcon(getNotificationIcon(notificationBuilder));
        } else {
            Log.e("Setting ", "small");
            notificationBuilder.setSmallIcon(getNotificationIcon(notificationBuilder));

        }



        notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
        notificationBuilder.setContentText(message);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification id is fixed at 0, so each new push replaces the one already shown
        // instead of stacking.
        notificationManager.notify(0/* ID of notification */, notificationBuilder.build());
    }


    private int getNotificationIcon(NotificationCompat.Builder notificationBuilder) {
        Log.e("Setting ", "small" + android.os.Build.VERSION.SDK_INT);

        // From Android 5.0 the small icon comes from appicon and the builder color is set to 0;
        // earlier versions use app_icon.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Log.e("here ", "small" + android.os.Build.VERSION.SDK_INT);
            notificationBuilder.setColor(0);
            return R.drawable.appicon;
        }

        Log.e("Setting ", android.os.Build.VERSION.SDK_INT + "");
        return R.drawable.app_icon;
    }

    // Large notification icon taken from the app icon drawable
    private Bitmap getLargeIcon(Context context) {
        // The cast assumes app_icon resolves to a bitmap drawable; any other drawable type would
        // throw ClassCastException here.
        Drawable myDrawable = getResources().getDrawable(R.drawable.app_icon);
        Bitmap notificationLargeIconBitmap = ((BitmapDrawable) myDrawable).getBitmap();
        return notificationLargeIconBitmap;
    }
}
