/*
 * Reopens HomeActivity when the app's in-app notification broadcast arrives, carrying the push
 * values along. onReceive copies every extra of the incoming intent, sets a few keys again from
 * the same values, and starts the activity.
 */
package com.syvelix.ziptown.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.syvelix.ziptown.HomeActivity;

public class NotificationReceiver extends BroadcastReceiver {

    public NotificationReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("onreceive" + intent.getStringExtra("request_assigned_dialog"), intent.getStringExtra("request_assigned"));
        // All the push's extras are forwarded: HomeActivity hands payment and driver status on to
        // the tracking screen, which reads them unchecked.
        Intent notificationIntent = new Intent(context, HomeActivity.class);
        notificationIntent.putExtras(intent);
        notificationIntent.putExtra("request_assigned", intent.getStringExtra("request_assigned"));
        notificationIntent.putExtra("request_assigned_dialog", intent.getStringExtra("request_assigned_dialog"));
        // A receiver's context is not an Activity, so NEW_TASK is needed to start one. CLEAR_TASK
        // then removes the task's existing activities, so HomeActivity starts fresh as its only
        // screen.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.putExtra("alert", intent.getStringExtra("alert"));
        notificationIntent.putExtra("type", intent.getStringExtra("type"));
        notificationIntent.putExtra("requests_id", intent.getStringExtra("requests_id"));
        notificationIntent.putExtra("total_fare", intent.getStringExtra("total_fare"));

        Log.e("onreceive" + intent.getStringExtra("request_assigned_dialog"), intent.getStringExtra("request_assigned"));
        context.startActivity(notificationIntent);
    }
}
