/*
 * Robolectric tests of the booking path: ConfirmRequest is started from an intent built the way
 * LocationSet would build it, with its fare extras taken from the server's calculatefare reply
 * through post. The first test steps through the screen's choices in the order the activity checks
 * them, from payment mode and fare dialogs to parcel details, payment type, promo code and
 * confirm, then reads the stored request back from the server and cancels it. Other tests check
 * the return-trip fare arithmetic, ConfirmRequest's handling of makearequest replies (called by
 * reflection), and LocationSet's address joining. Setting StubServer.down makes the later server
 * calls in a test fail, which drives the error-dialog checks.
 */
package com.syvelix.ziptown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.google.android.gms.maps.MapFragment;
import com.syvelix.ziptown.utils.PreferenceStorage;
import com.syvelix.ziptown.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BookingTest extends AppTestBase {
    /** Shaniwar Wada and Pune Railway Station, from GoogleServices.PLACES. */
    static final double[] PICKUP = {18.5195, 73.8553}, DELIVERY = {18.5289, 73.8744};
    /** Dagdusheth Halwai Ganpati Temple: about 0.4 road km from PICKUP. */
    static final double[] NEAR = {18.5164, 73.8561};

    /** The intent LocationSet opens ConfirmRequest with, the fare taken from calculatefare as SetCompleteAddress does. */
    static Intent confirmIntent(Context c, boolean returnTrip, double[] delivery) throws Exception {
        // The fare is always asked for with return_flag "no", so the fare extras are one-way
        // figures even when returnTrip is true; only the return_flag extra tells ConfirmRequest to
        // double the distance, which the return-trip test recomputes.
        JSONObject fare = post(new JSONObject().put("service", "calculatefare").put("user_id", PreferenceStorage.getUserId(c))
                .put("access_token", PreferenceStorage.getAccessToken(c)).put("source_latitude", PICKUP[0]).put("source_longitude", PICKUP[1])
                .put("destination_latitude", delivery[0]).put("destination_longitude", delivery[1]).put("return_flag", "no"));
        // The distance string is divided by 1000, so it is read as metres: a reply of "2500"
        // becomes a google_distance extra of "2.5".
        float km = Float.parseFloat(Utils.getDistanceAndTime(c, delivery[0], delivery[1], PICKUP[0], PICKUP[1])) / 1000;
        // The "99 mins" ETA is a marker value: the first test waits for ConfirmRequest to
        // overwrite it with the nearest driver's figure.
        return new Intent(c, ConfirmRequest.class).putExtra("pickupLat", PICKUP[0]).putExtra("pickupLongi", PICKUP[1])
                .putExtra("deliveryLat", delivery[0]).putExtra("deliveryLongi", delivery[1])
                .putExtra("pickupAddress", "1,Wada,Shaniwar Peth, Pune").putExtra("deliveryAddress", "2,Station,Agarkar Nagar, Pune")
                .putExtra("pickup_contact_name", "Asha").putExtra("delivery_contact_name", "Vikram").putExtra("return_flag", returnTrip)
                .putExtra("total_fare", fare.getString("total_cost")).putExtra("base_fare", fare.getString("basic_cost"))
                .putExtra("per_km_fare", fare.getString("per_km_cost")).putExtra("google_distance", "" + km)
                .putExtra("display_km_rate", fare.getString("display_per_km_cost"))
                .putExtra("multiply_factor", fare.getString("DISTANCE_NORMALISING_FACTOR_FOR_FARE_CALC"))
                .putExtra("minimum_km", fare.getString("minimum_km")).putExtra("ETA", "99 mins");
    }

    @Test
    public void confirmRequestBooksTheNearestDriverAndOpensTracking() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject user = signedInUser(app);
        // Granted before setup() runs the activity's create, start and resume, so the permission
        // is already held when ConfirmRequest first starts.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = confirmIntent(app, false, DELIVERY);
        ActivityController<ConfirmRequest> ctl = Robolectric.buildActivity(ConfirmRequest.class, intent).setup();
        ConfirmRequest confirm = ctl.get();
        // getnearestdriver replaces the ETA the previous screen passed
        waitFor(() -> !text(confirm, R.id.pickup_estimated_time).endsWith("99 mins"));
        // The displayed text doubles as the failure message, so a mismatch shows what the screen
        // actually said.
        assertTrue(text(confirm, R.id.pickup_estimated_time), text(confirm, R.id.pickup_estimated_time).matches("Pickup in \\d+ mins"));
        // A polyline on the map means the route has been fetched and drawn; the clicks below run
        // only after that.
        waitFor(() -> !((MapFragment) confirm.getFragmentManager().findFragmentById(R.id.map)).getMap().getPolylines().isEmpty());

        confirm.findViewById(R.id.pay_btn).performClick();
        // The payment-mode button opens a chooser dialog; picking the at-driver row relabels the
        // button.
        ShadowDialog.getLatestDialog().findViewById(R.id.text_atdriver).performClick();
        assertEquals("Pay at delivery", text(confirm, R.id.pay_btn));

        confirm.findViewById(R.id.lin_fare_click).performClick();
        Dialog fare = ShadowDialog.getLatestDialog();
        // For a one-way trip the fare dialog and the total label show the intent's figures
        // unchanged, prefixed with "Rs.".
        assertEquals("Rs." + intent.getStringExtra("total_fare"), text(fare, R.id.price_tag));
        assertEquals("Rs." + intent.getStringExtra("base_fare"), text(fare, R.id.base_fare));
        assertEquals("Rs." + intent.getStringExtra("total_fare"), text(confirm, R.id.text_totalfare));
        fare.findViewById(R.id.ok).performClick();

        confirm.findViewById(R.id.fare_estimate).performClick();
        Intent estimate = shadowOf(confirm).getNextStartedActivity();
        assertEquals(FareEstimate.class.getName(), estimate.getComponent().getClassName());
        assertEquals(intent.getStringExtra("deliveryAddress"), estimate.getStringExtra("deliveryAddress"));

        // Validation is ordered: with no parcel details the payment-type toast is never reached,
        // so the two toasts are tested one after the other.
        confirm.findViewById(R.id.confirm).performClick();
        assertEquals(confirm.getString(R.string.enter_parcel_details), ShadowToast.getTextOfLatestToast());
        ((EditText) confirm.findViewById(R.id.parcel_details)).setText("Two books");
        confirm.findViewById(R.id.confirm).performClick();
        assertEquals("Please select Payment Type", ShadowToast.getTextOfLatestToast());

        // payment type: the Payment screen in HomeActivity, then back
        confirm.findViewById(R.id.card_btn).performClick();
        // Pausing ConfirmRequest while the Payment screen is on top, then resuming it, follows the
        // real lifecycle; the button's "Cash" label is only checked after resume, since the choice
        // is stored in PreferenceStorage by the Payment screen.
        ctl.pause();
        HomeActivity payment = next(confirm, HomeActivity.class);
        payment.findViewById(R.id.lay).performClick();
        assertTrue(payment.isFinishing());
        ctl.resume();
        assertEquals("Cash", text(confirm, R.id.card_btn));

        confirm.findViewById(R.id.promo_code).performClick();
        ctl.pause();
        PromoCode promo = next(confirm, PromoCode.class);
        ((EditText) promo.findViewById(R.id.promo_code)).setText("ZIP50");
        promo.findViewById(R.id.apply_promo).performClick();
        // Applying a promo code is asynchronous, so the test waits until its key is stored before
        // returning to ConfirmRequest.
        waitFor(() -> PreferenceStorage.hasKey("promo_code", app));
        ctl.resume();

        confirm.findViewById(R.id.confirm).performClick();
        // Confirming posts makearequest in the background; the tracking screen is started only
        // when the reply arrives.
        waitFor(() -> started(confirm) != null && HomeActivity.class.getName().equals(started(confirm).getComponent().getClassName()));
        Intent tracking = shadowOf(confirm).getNextStartedActivity();
        assertEquals("yes", tracking.getStringExtra("confirm_request"));
        // Reads back what the server stored for the request: the payment type chosen earlier and
        // the fare less the ZIP50 promo's Rs.50, e.g. a total_fare extra of "180" must be stored
        // as "130".
        JSONObject held = post(new JSONObject().put("service", "trackdriverforrequest").put("user_id", user.getString("user_id"))
                .put("access_token", user.getString("access_token")).put("requests_id", tracking.getStringExtra("request_id")));
        assertEquals("Cash", held.getString("payment_type"));
        assertEquals("" + (Integer.parseInt(intent.getStringExtra("total_fare")) - 50), held.getString("total_fare"));

        // The tracking intent alone is enough for HomeActivity to show the assigned driver's name
        // from its extras.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, tracking).setup();
        assertEquals(tracking.getStringExtra("driver_name"), text(home.get(), R.id.driver_name));
        home.pause().stop().destroy();
        // The request is cancelled at the end so it does not stay open on the server.
        post(new JSONObject().put("service", "changerequeststatusbyuser").put("user_id", user.getString("user_id"))
                .put("access_token", user.getString("access_token")).put("requests_id", tracking.getStringExtra("request_id"))
                .put("requests_status", "Cancelled"));
    }

    @Test
    public void returnTripFareDoublesTheDistanceWithTheMinimumKm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signedInUser(app);
        // NEAR gives a doubled, normalised distance below minimum_km and DELIVERY one above it, so
        // both sides of the max below are exercised, as the next assertion checks.
        for (double[] delivery : new double[][]{NEAR, DELIVERY}) {
            Intent intent = confirmIntent(app, true, delivery);
            ConfirmRequest confirm = Robolectric.buildActivity(ConfirmRequest.class, intent).setup().get();
            float km = Float.parseFloat(intent.getStringExtra("multiply_factor")) * Float.parseFloat(intent.getStringExtra("google_distance")) * 2;
            float min = Float.parseFloat(intent.getStringExtra("minimum_km"));
            assertEquals(delivery == NEAR, km < min);
            // With a base of 40, 8 per km, a minimum of 3 and a factor of 1.2, a 0.4 km trip
            // doubles to 0.96 km, which is under the minimum, so the fare is round(40 + 8 × 3) =
            // 64.
            int fare = Math.round(Float.parseFloat(intent.getStringExtra("base_fare")) + Float.parseFloat(intent.getStringExtra("per_km_fare")) * Math.max(km, min));
            assertEquals("Rs." + fare, text(confirm, R.id.text_totalfare));
            // The info icon's dialog must show the same recomputed return fare as the total label.
            confirm.findViewById(R.id.img_info).performClick();
            assertEquals("Rs." + fare, text(ShadowDialog.getLatestDialog(), R.id.price_tag));
        }
    }

    @Test
    public void confirmRequestTakesARepliesOptionalKeysAndReportsWhatItCannotUse() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject user = signedInUser(app);
        ConfirmRequest confirm = start(ConfirmRequest.class, confirmIntent(app, false, DELIVERY));
        waitFor(() -> !((MapFragment) confirm.getFragmentManager().findFragmentById(R.id.map)).getMap().getPolylines().isEmpty());
        // A real makearequest reply gives collectRequestData the exact shape it normally receives;
        // the request is cancelled through driverupdate at once.
        JSONObject reply = post(new JSONObject().put("service", "makearequest").put("user_id", user.getString("user_id"))
                .put("access_token", user.getString("access_token")).put("pickup_latitude", PICKUP[0]).put("pickup_longitude", PICKUP[1])
                .put("delivery_latitude", DELIVERY[0]).put("delivery_longitude", DELIVERY[1]).put("return_flag", "no").put("payment_type", "Cash"));
        post(new JSONObject().put("service", "driverupdate").put("requests_id", reply.getString("request_id")).put("request_status", "Cancelled"));
        // collectRequestData is private, so it is called by reflection with an edited reply.
        Method collect = ConfirmRequest.class.getDeclaredMethod("collectRequestData", JSONObject.class);
        collect.setAccessible(true);

        // a reply without the optional cancel_charge and request_date_time still opens tracking
        reply.remove("cancel_charge");
        reply.remove("request_date_time");
        collect.invoke(confirm, reply);
        Intent tracking = shadowOf(confirm).getNextStartedActivity();
        assertEquals(reply.getString("request_id"), tracking.getStringExtra("request_id"));

        // one without a driver says the request failed
        reply.remove("driver_id");
        collect.invoke(confirm, reply);
        // Without driver_id no activity is started, and an error dialog is shown instead.
        assertNull(shadowOf(confirm).getNextStartedActivity());
        assertEquals(app.getString(R.string.request_failed), dialogText());

        // without a route the plotting dialog closes and the screen says so, here and on RequestConfirmed
        Intent again = confirmIntent(app, false, DELIVERY);
        // The flag stays set for the rest of this test, so the route requests of both screens
        // below fail.
        StubServer.down = true;
        start(ConfirmRequest.class, again);
        // Waits until the route-plotting ProgressDialog has been replaced by the error dialog; the
        // next assertion also checks that no ProgressDialog is left showing.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals(app.getString(R.string.request_failed), dialogText());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        // The dialog count is taken first so the wait below can see the new dialog that
        // RequestConfirmed adds.
        int shown = ShadowDialog.getShownDialogs().size();
        start(RequestConfirmed.class, new Intent(app, RequestConfirmed.class));
        waitFor(() -> ShadowDialog.getShownDialogs().size() > shown);
        assertEquals(app.getString(R.string.request_failed), dialogText());
    }

    @Test
    public void locationSetHandsOnTheSameAddressesEachTimeAndReportsAMissingRoute() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The extra keys, including their spelling, are the ones LocationSet reads.
        Intent intent = new Intent(app, LocationSet.class).putExtra("Lattitude", PICKUP[0]).putExtra("Longitude", PICKUP[1])
                .putExtra("Address", "Shaniwar Peth, Pune").putExtra("address_pickup_house", "1, Wada,")
                .putExtra("delivery_address", "Agarkar Nagar, Pune").putExtra("address_delivery_house", "2, Station,Gate 3")
                .putExtra("delivery_lat", DELIVERY[0]).putExtra("delivery_long", DELIVERY[1]).putExtra("ETA", "2 mins")
                .putExtra("pickup_contact_name", "Asha").putExtra("delivery_contact_name", "Vikram");
        LocationSet set = start(LocationSet.class, intent);
        // The progress dialog closes when the route request finishes, after which Next can be
        // clicked.
        waitFor(() -> !set.progressDialogue.isShowing());
        // Next again (after back from ConfirmRequest) hands on the same addresses
        for (int i = 0; i < 2; i++) {
            set.findViewById(R.id.next).performClick();
            Intent confirm = shadowOf(set).getNextStartedActivity();
            // The pickup house text and area are joined with nothing between them ("1, Wada," +
            // "Shaniwar Peth, Pune"), while the delivery parts are joined with a comma ("2,
            // Station,Gate 3" + "," + "Agarkar Nagar, Pune"); a second click must give the same
            // strings, not append to the first.
            assertEquals("1, Wada,Shaniwar Peth, Pune", confirm.getStringExtra("pickupAddress"));
            assertEquals("2, Station,Gate 3,Agarkar Nagar, Pune", confirm.getStringExtra("deliveryAddress"));
        }

        // the map snapshot is saved to a private file (a world-readable one throws) and kept as Base64
        LocationSet.requestImage = "";
        set.captureMapScreen();
        waitFor(() -> !LocationSet.requestImage.isEmpty());

        // With the server failing, the route request fails, the progress dialog closes, and the
        // error dialog is shown.
        StubServer.down = true;
        LocationSet failed = start(LocationSet.class, intent);
        waitFor(() -> !failed.progressDialogue.isShowing());
        assertEquals(app.getString(R.string.request_failed), dialogText());
    }
}
