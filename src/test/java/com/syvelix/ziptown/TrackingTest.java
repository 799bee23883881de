/*
 * Exercises the tracking screen (HomeActivity opened with a booked request), push handling in
 * MyGcmListenerService, cancellation and payment prompts, and the server's status rules, under
 * Robolectric against StubServer. book goes through ConfirmRequest and records the request in
 * booked so the @After step can end it; post(service, id, ...) adds the session and request id,
 * reading the varargs as key/value pairs. Status changes are made by driverupdate posts and then
 * observed either through the screen's tracking rounds, awaited by waitRounds, or through push(),
 * which sets whether the app is in front and hands a message to the service.
 */
package com.syvelix.ziptown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.syvelix.ziptown.services.MyGcmListenerService;
import com.syvelix.ziptown.utils.Notificationtypes;
import com.syvelix.ziptown.utils.PreferenceStorage;

import com.paytm.pgsdk.PaymentGateway;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest extends AppTestBase {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by book or directly by a test; post() reads it, so it must be set before the first post.
     */
    JSONObject user;
    String booked;

    /** Books through ConfirmRequest with the given payment type; returns the intent it opens the tracking screen with. */
    Intent book(String paymentType) throws Exception {
        user = signedInUser(app);
        // Both permissions are granted up front so no permission request interrupts booking or
        // tracking.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);
        PreferenceStorage.setPaymentType(paymentType, app);
        ConfirmRequest confirm = start(ConfirmRequest.class, BookingTest.confirmIntent(app, false, BookingTest.DELIVERY));
        ((EditText) confirm.findViewById(R.id.parcel_details)).setText("Documents");
        confirm.findViewById(R.id.confirm).performClick();
        // Waits until ConfirmRequest has started HomeActivity; the request id is read from that
        // intent before getNextStartedActivity takes it off the list.
        waitFor(() -> started(confirm) != null && HomeActivity.class.getName().equals(started(confirm).getComponent().getClassName()));
        booked = started(confirm).getStringExtra("request_id");
        return shadowOf(confirm).getNextStartedActivity();
    }

    /**
     * more is read in pairs, key then value, so it needs an even length; an odd one would read
     * past its end.
     */
    JSONObject post(String service, String requestId, Object... more) throws Exception {
        JSONObject in = new JSONObject().put("service", service).put("requests_id", requestId)
                .put("user_id", user.getString("user_id")).put("access_token", user.getString("access_token"));
        for (int i = 0; i < more.length; i += 2) in.put((String) more[i], more[i + 1]);
        return post(in);
    }

    /** Waits through up to three of the tracking screen's 10-second trackdriverforrequest rounds. */
    static void waitRounds(BooleanSupplier cond) {
        // Gives the condition three waitFor periods: an AssertionError from the first two is
        // dropped and the third is rethrown.
        for (int i = 0; ; i++) {
            try {
                waitFor(cond);
                return;
            } catch (AssertionError e) {
                if (i == 2) throw e;
            }
        }
    }

    static GoogleMap map(HomeActivity home) {
        // The screen's map fragment and its GoogleMap, whose markers and polylines the tests
        // inspect.
        return ((MapFragment) home.getFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    static Marker bike(GoogleMap map) {
        // The driver's marker is found by its icon; null until the screen has placed it.
        for (Marker m : map.getMarkers()) if (m.getIcon().resourceId == R.drawable.bike_new) return m;
        return null;
    }

    /** The text of the latest status dialog (change_status_dialog), or "". */
    static String detail() {
        // No dialog, or a dialog without the detail view, gives "".
        Dialog d = ShadowDialog.getLatestDialog();
        TextView t = d == null ? null : (TextView) d.findViewById(R.id.change_status_detail);
        return t == null ? "" : t.getText().toString();
    }

    @After
    public void freeTheDriver() throws Exception {
        // frees the driver of a request a failed test left open (the server refuses once it has ended)
        if (booked != null) post("driverupdate", booked, "request_status", "Denial");
    }

    @Test
    public void trackingShowsTheDriverTheRouteAndEachStatus() throws Exception {
        Intent intent = book("Cash");
        String id = intent.getStringExtra("request_id");
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        HomeActivity home = screen.get();
        // Name, biography and status come from the extras book returned.
        assertEquals(intent.getStringExtra("driver_name"), text(home, R.id.driver_name));
        assertEquals(intent.getStringExtra("biography"), text(home, R.id.driver_info));
        assertEquals("Your driver is on the way.", text(home, R.id.driver_status));
        GoogleMap map = map(home);
        // Waits for the route line and the driver marker; the marker must then sit at the server's
        // driver position within 1e-5 degrees.
        waitFor(() -> !map.getPolylines().isEmpty() && bike(map) != null);
        JSONObject at = post("trackdriverforrequest", id);
        assertEquals(at.getDouble("driver_latitude"), bike(map).getPosition().latitude, 1e-5);
        // Kept so the test can later check that a status change stopped this timer.
        Timer first = NewRequestFragment.timer;

        // the call button asks for CALL_PHONE through the activity; the granted answer places the call
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        home.findViewById(R.id.call_btn).performClick();
        // The screen asks with request code 5; the test then delivers the granted answer itself.
        assertEquals(5, shadowOf(home).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        home.onRequestPermissionsResult(5, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + intent.getStringExtra("phone_nos"), call.getDataString());

        // One driver step: the parcel is picked up.
        JSONObject picked = post("driverupdate", id);
        waitRounds(() -> text(home, R.id.driver_status).equals("Your parcel has been picked up and is on its way."));
        // Scheduling on a cancelled java.util.Timer throws IllegalStateException, so reaching fail
        // means the first timer was still live.
        try { // the new status's timer replaced the first one
            first.schedule(new TimerTask() {
                public void run() {
                }
            }, 60000);
            fail("the first tracking timer still runs");
        } catch (IllegalStateException cancelled) {
        }
        // Each poll moves the main looper 100 ms on so the marker's movement can progress until it
        // reaches the new driver position.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return Math.abs(bike(map).getPosition().latitude - picked.optDouble("driver_latitude")) < 1e-5;
        });
        // After pickup, cancelling is refused with cannot_cancel_msg.
        home.findViewById(R.id.close_btn).performClick();
        assertEquals(home.getString(R.string.cannot_cancel_msg), dialogText());
        ShadowDialog.getLatestDialog().dismiss();

        // while the screen is stopped no tracking round asks; back in front it catches up
        screen.pause().stop();
        post("driverupdate", id);
        Thread.sleep(10500);
        long quiet = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > quiet);
        assertEquals("Your parcel has been picked up and is on its way.", text(home, R.id.driver_status));
        // Once resumed a round picks up the reached status and shows it in a dialog too.
        screen.restart().resume();
        waitRounds(() -> text(home, R.id.driver_status).equals("Your driver has reached the delivery address."));
        assertEquals("Your driver has reached the delivery address.", detail());
        ShadowDialog.getLatestDialog().findViewById(R.id.status_change_yes).performClick();

        // Delivery: confirming the dialog opens RateDriver with "Completed".
        post("driverupdate", id);
        waitRounds(() -> detail().equals("Your parcel has been delivered."));
        ShadowDialog.getLatestDialog().findViewById(R.id.status_change_yes).performClick();
        Intent rate = shadowOf(home).getNextStartedActivity();
        assertEquals(RateDriver.class.getName(), rate.getComponent().getClassName());
        assertEquals("Completed", rate.getStringExtra("request_status"));
        screen.pause().stop().destroy();
    }

    /** The push host's call with the push the server's driverupdate answer carries; top is the package in front. */
    void push(JSONObject push, String top) throws Exception {
        // The process importance is what this test varies: foreground when top is the app's
        // package, cached otherwise.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
        process.importance = top.equals(app.getPackageName()) ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        Bundle data = new Bundle();
        // Each field is copied as a string, as push data arrives; JSONObject.getString turns
        // numbers into text.
        for (Iterator<String> k = push.keys(); k.hasNext(); ) {
            String key = k.next();
            data.putString(key, push.getString(key));
        }
        // A new service per push; the sender id is arbitrary.
        Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived("gcm-sender", data);
    }

    @Test
    public void pushReachesTheTrackingScreenInFrontOrPostsANotification() throws Exception {
        Intent intent = book("Cash");
        String id = intent.getStringExtra("request_id");
        HomeActivity home = start(HomeActivity.class, intent);
        waitFor(() -> bike(map(home)) != null);
        // Stopped so only the pushes change the status.
        if (NewRequestFragment.timer != null) NewRequestFragment.timer.cancel(); // no tracking round races the pushes
        // a push for a request other than the one held is dropped
        push(new JSONObject().put("alert", "Your driver is on the way.").put("requests_id", "0").put("type", "RN"), "com.android.launcher");
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());

        // The push is taken from driverupdate's answer; with the app in front the screen updates
        // and a HomeActivity intent is started from the app.
        JSONObject picked = post("driverupdate", id).getJSONObject("push");
        push(picked, app.getPackageName());
        waitFor(() -> text(home, R.id.driver_status).equals(picked.optString("alert")));
        Intent forwarded = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), forwarded.getComponent().getClassName());
        closeOpenedScreens(); // the forwarded intent clears the task
        // The screen opened from the forwarded intent must show the same driver and the pushed
        // status.
        HomeActivity front = start(HomeActivity.class, forwarded);
        waitFor(() -> bike(map(front)) != null); // its first tracking round has answered
        assertEquals(intent.getStringExtra("driver_name"), text(front, R.id.driver_name));
        assertEquals(picked.getString("alert"), text(front, R.id.driver_status));

        JSONObject reached = post("driverupdate", id).getJSONObject("push");
        push(reached, app.getPackageName());
        waitFor(() -> text(front, R.id.driver_status).equals(reached.optString("alert")));

        // With the app in the background the delivery push becomes notification 0 with the alert
        // as text; its tap intent carries type RCACTU and opens a screen that shows the alert in a
        // dialog.
        JSONObject done = post("driverupdate", id).getJSONObject("push");
        push(done, "com.android.launcher");
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals(done.getString("alert"), n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("RCACTU", tap.getStringExtra("type"));
        HomeActivity later = start(HomeActivity.class, tap);
        assertEquals(intent.getStringExtra("driver_name"), text(later, R.id.driver_name));
        waitFor(() -> detail().equals(done.optString("alert")));
    }

    @Test
    public void cancellingIsFreeWithinFiveMinutesAndChargedAfter() throws Exception {
        Intent intent = book("Cash");
        String id = intent.getStringExtra("request_id");
        // the screen decides by the request_date_time it holds: six minutes on it warns of the charge
        String sixMinutesAgo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - 6 * 60000));
        // Six minutes after booking the warning names the cancel_charge; answering no leaves the
        // request "Pending".
        HomeActivity late = start(HomeActivity.class, new Intent(intent).putExtra("request_date_time", sixMinutesAgo));
        late.findViewById(R.id.close_btn).performClick();
        Dialog charged = ShadowDialog.getLatestDialog();
        assertEquals(late.getString(R.string.cancel_msg_5mins) + "You will be charged Rs." + intent.getStringExtra("cancel_charge"),
                text(charged, R.id.error_msg));
        charged.findViewById(R.id.status_change_no).performClick();
        assertEquals("Pending", post("trackdriverforrequest", id).getString("request_status"));

        // With the booking's own time the cancel is free; confirming reopens Home without
        // confirm_request, clears the stored request id, and the server holds "Cancelled" with
        // charge "0".
        HomeActivity home = start(HomeActivity.class, intent);
        home.findViewById(R.id.close_btn).performClick();
        Dialog free = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.cancel_msg), text(free, R.id.error_msg));
        free.findViewById(R.id.status_update).performClick();
        waitFor(() -> started(home) != null && HomeActivity.class.getName().equals(started(home).getComponent().getClassName()));
        assertEquals(null, started(home).getStringExtra("confirm_request"));
        assertEquals("", PreferenceStorage.getReuestId(app));
        JSONObject held = post("trackdriverforrequest", id);
        assertEquals("Cancelled", held.getString("request_status"));
        assertEquals("0", held.getString("cancel_charge"));
    }

    @Test
    public void payingACompletedFareWithPayTMUnpaidShowsTheMessageAndGoesHome() throws Exception {
        Intent intent = book("Card");
        String id = intent.getStringExtra("request_id");
        // Two steps then a third whose push marks the fare due; the notification's tap intent
        // opens the screen showing it.
        post("driverupdate", id);
        post("driverupdate", id);
        JSONObject done = post("driverupdate", id).getJSONObject("push");
        push(done, "com.android.launcher");
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        HomeActivity home = start(HomeActivity.class, shadowOf(n.contentIntent).getSavedIntent());
        waitFor(() -> detail().equals(done.optString("alert")));
        Button pay = (Button) ShadowDialog.getLatestDialog().findViewById(R.id.status_change_yes);
        // A card request due shows "Pay Now"; the gateway gets the id and the server's total_fare,
        // and its default answer leaves it unpaid, so the toast shows, Home opens and the server
        // keeps "Unpaid".
        assertEquals("Pay Now", pay.getText().toString());
        pay.performClick();
        String[] paid = PaymentGateway.transactions.get(PaymentGateway.transactions.size() - 1);
        assertEquals(id, paid[0]);
        assertEquals(post("trackdriverforrequest", id).getString("total_fare"), paid[1]);
        assertEquals(home.getString(R.string.paytm_payment_not_done), ShadowToast.getTextOfLatestToast());
        assertEquals(HomeActivity.class.getName(), started(home).getComponent().getClassName());
        assertEquals("Unpaid", post("trackdriverforrequest", id).getString("payment_status"));
    }

    @Test
    public void aPaidNoShowChargeIsReportedToTheServer() throws Exception {
        Intent intent = book("Card");
        String id = intent.getStringExtra("request_id");
        post("driverupdate", id, "request_status", "No Show");
        // The answer is swapped to paid and restored in finally, so later tests get the unpaid
        // answer whatever happens here.
        PaymentGateway.Answer unpaid = PaymentGateway.answer;
        PaymentGateway.answer = (order, amount, email, phone) -> true;
        try {
            // the launcher routes a signed-in user by the open request
            SplashScreenActivity splash = start(SplashScreenActivity.class, null);
            SignInActivity status = next(splash, SignInActivity.class);
            SignInActivity again = next(status, SignInActivity.class);
            waitFor(() -> started(again) != null && HomeActivity.class.getName().equals(started(again).getComponent().getClassName()));
        } finally {
            PaymentGateway.answer = unpaid;
        }
        String[] paid = PaymentGateway.transactions.get(PaymentGateway.transactions.size() - 1);
        assertEquals(id, paid[0]);
        assertEquals(intent.getStringExtra("cancel_charge"), paid[1]);
        assertEquals("Paid", post("trackdriverforrequest", id).getString("payment_status"));
    }

    @Test
    public void notificationTypesMapEachStatusAndThePaidCancellation() {
        // Each row is request status, second status, payment status and the expected type; the
        // case mix shows "cancelled" and "PAID" still give RPSCBA, while a second status of
        // "Pending" gives RCA whatever the payment.
        String[][] cases = {
                {"Pending", "", "", "RN"}, {"Fulfilment", "", "", "RIN"}, {"Reached Destination", "", "", "DRD"},
                {"Parcel Delivered", "", "", "PD"}, {"Return Parcel Picked Up", "", "", "RPPU"},
                {"Reached Return Destination", "", "", "RRD"}, {"completed", "", "", "RCACTU"}, {"No Show", "", "", "RNS"},
                {"Denial", "", "", "RD"}, {"Drop Parcel", "", "", "DP"}, {"On Hold", "", "", "On Hold"},
                {"Cancelled", "Cancelled", "Paid", "RPSCBA"}, {"Cancelled", "cancelled", "PAID", "RPSCBA"},
                {"Cancelled", "Cancelled", "Unpaid", "RC"}, {"Cancelled", "Pending", "Paid", "RCA"}, {"Cancelled", "Pending", "Unpaid", "RCA"},
        };
        for (String[] c : cases) assertEquals(c[0] + "/" + c[1] + "/" + c[2], c[3], Notificationtypes.getsetPushNotificationType(c[0], c[1], c[2]));
    }

    @Test
    public void serverCancelsFreeWithinFiveMinutesAndChargesANoShow() throws Exception {
        // Talks to the server only; no screen is built.
        user = signedInUser(app);
        Object[] order = {"pickup_latitude", BookingTest.PICKUP[0], "pickup_longitude", BookingTest.PICKUP[1],
                "delivery_latitude", BookingTest.DELIVERY[0], "delivery_longitude", BookingTest.DELIVERY[1], "payment_type", "Card"};
        String id = post("makearequest", "", order).getString("request_id");
        // Cancelled at once: free and no payment due, "Cancelled/0/No".
        JSONObject free = post("changerequeststatusbyuser", id, "requests_status", "Cancelled");
        assertEquals("Cancelled/0/No", free.getString("request_status") + "/" + free.getString("cancel_charge") + "/" + free.getString("go_payment"));

        id = post("makearequest", "", order).getString("request_id");
        // A No Show charges 30, asks for payment, and sets total_fare to the charge.
        JSONObject noShow = post("driverupdate", id, "request_status", "No Show").getJSONObject("push");
        assertEquals("RNS/30/Yes/30", noShow.getString("type") + "/" + noShow.getString("cancel_charge") + "/" + noShow.getString("go_payment") + "/" + noShow.getString("total_fare"));

        id = post("makearequest", "", order).getString("request_id");
        // After one driver step the user can no longer cancel; a Denial then ends it with no
        // charge.
        post("driverupdate", id);
        JSONObject refused = post("changerequeststatusbyuser", id, "requests_status", "Cancelled");
        assertEquals("This request can no longer be cancelled.", refused.getString("Error"));
        JSONObject denied = post("driverupdate", id, "request_status", "Denial").getJSONObject("push");
        assertEquals("RD/0/No", denied.getString("type") + "/" + denied.getString("cancel_charge") + "/" + denied.getString("go_payment"));
    }

    @Test
    public void aPushWhileTheAppIsInTheBackgroundPostsANotification() throws Exception {
        // from Android 5.0 the task list holds the app's own task even while another app is in front
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The task list names HomeActivity on top while push() marks the process cached, and a
        // notification is still expected.
        task.topActivity = new ComponentName(app, HomeActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        push(new JSONObject().put("alert", "Your driver is on the way.").put("requests_id", "1").put("type", "RN"), "com.android.launcher");
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Your driver is on the way.", n.extras.getString(Notification.EXTRA_TEXT));
    }
}
