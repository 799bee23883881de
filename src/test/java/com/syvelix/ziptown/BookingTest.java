package com.syvelix.ziptown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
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

@RunWith(RobolectricTestRunner.class)
public class BookingTest extends AppTestBase {
    /** Shaniwar Wada and Pune Railway Station, from GoogleServices.PLACES. */
    static final double[] PICKUP = {18.5195, 73.8553}, DELIVERY = {18.5289, 73.8744};
    /** Dagdusheth Halwai Ganpati Temple: about 0.4 road km from PICKUP. */
    static final double[] NEAR = {18.5164, 73.8561};

    /** The intent LocationSet opens ConfirmRequest with, the fare taken from calculatefare as SetCompleteAddress does. */
    static Intent confirmIntent(Context c, boolean returnTrip, double[] delivery) throws Exception {
        JSONObject fare = post(new JSONObject().put("service", "calculatefare").put("user_id", PreferenceStorage.getUserId(c))
                .put("access_token", PreferenceStorage.getAccessToken(c)).put("source_latitude", PICKUP[0]).put("source_longitude", PICKUP[1])
                .put("destination_latitude", delivery[0]).put("destination_longitude", delivery[1]).put("return_flag", "no"));
        float km = Float.parseFloat(Utils.getDistanceAndTime(c, delivery[0], delivery[1], PICKUP[0], PICKUP[1])) / 1000;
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
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = confirmIntent(app, false, DELIVERY);
        ActivityController<ConfirmRequest> ctl = Robolectric.buildActivity(ConfirmRequest.class, intent).setup();
        ConfirmRequest confirm = ctl.get();
        // getnearestdriver replaces the ETA the previous screen passed
        waitFor(() -> !text(confirm, R.id.pickup_estimated_time).endsWith("99 mins"));
        assertTrue(text(confirm, R.id.pickup_estimated_time), text(confirm, R.id.pickup_estimated_time).matches("Pickup in \\d+ mins"));
        waitFor(() -> !((MapFragment) confirm.getFragmentManager().findFragmentById(R.id.map)).getMap().getPolylines().isEmpty());

        confirm.findViewById(R.id.pay_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.text_atdriver).performClick();
        assertEquals("Pay at delivery", text(confirm, R.id.pay_btn));

        confirm.findViewById(R.id.lin_fare_click).performClick();
        Dialog fare = ShadowDialog.getLatestDialog();
        assertEquals("Rs." + intent.getStringExtra("total_fare"), text(fare, R.id.price_tag));
        assertEquals("Rs." + intent.getStringExtra("base_fare"), text(fare, R.id.base_fare));
        assertEquals("Rs." + intent.getStringExtra("total_fare"), text(confirm, R.id.text_totalfare));
        fare.findViewById(R.id.ok).performClick();

        confirm.findViewById(R.id.fare_estimate).performClick();
        Intent estimate = shadowOf(confirm).getNextStartedActivity();
        assertEquals(FareEstimate.class.getName(), estimate.getComponent().getClassName());
        assertEquals(intent.getStringExtra("deliveryAddress"), estimate.getStringExtra("deliveryAddress"));

        confirm.findViewById(R.id.confirm).performClick();
        assertEquals(confirm.getString(R.string.enter_parcel_details), ShadowToast.getTextOfLatestToast());
        ((EditText) confirm.findViewById(R.id.parcel_details)).setText("Two books");
        confirm.findViewById(R.id.confirm).performClick();
        assertEquals("Please select Payment Type", ShadowToast.getTextOfLatestToast());

        // payment type: the Payment screen in HomeActivity, then back
        confirm.findViewById(R.id.card_btn).performClick();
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
        waitFor(() -> PreferenceStorage.hasKey("promo_code", app));
        ctl.resume();

        confirm.findViewById(R.id.confirm).performClick();
        waitFor(() -> started(confirm) != null && HomeActivity.class.getName().equals(started(confirm).getComponent().getClassName()));
        Intent tracking = shadowOf(confirm).getNextStartedActivity();
        assertEquals("yes", tracking.getStringExtra("confirm_request"));
        JSONObject held = post(new JSONObject().put("service", "trackdriverforrequest").put("user_id", user.getString("user_id"))
                .put("access_token", user.getString("access_token")).put("requests_id", tracking.getStringExtra("request_id")));
        assertEquals("Cash", held.getString("payment_type"));
        assertEquals("" + (Integer.parseInt(intent.getStringExtra("total_fare")) - 50), held.getString("total_fare"));

        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, tracking).setup();
        assertEquals(tracking.getStringExtra("driver_name"), text(home.get(), R.id.driver_name));
        home.pause().stop().destroy();
        NewRequestFragment.timer.cancel();
        post(new JSONObject().put("service", "changerequeststatusbyuser").put("user_id", user.getString("user_id"))
                .put("access_token", user.getString("access_token")).put("requests_id", tracking.getStringExtra("request_id"))
                .put("requests_status", "Cancelled"));
    }

    @Test
    public void returnTripFareDoublesTheDistanceWithTheMinimumKm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signedInUser(app);
        for (double[] delivery : new double[][]{NEAR, DELIVERY}) {
            Intent intent = confirmIntent(app, true, delivery);
            ConfirmRequest confirm = Robolectric.buildActivity(ConfirmRequest.class, intent).setup().get();
            float km = Float.parseFloat(intent.getStringExtra("multiply_factor")) * Float.parseFloat(intent.getStringExtra("google_distance")) * 2;
            float min = Float.parseFloat(intent.getStringExtra("minimum_km"));
            assertEquals(delivery == NEAR, km < min);
            int fare = Math.round(Float.parseFloat(intent.getStringExtra("base_fare")) + Float.parseFloat(intent.getStringExtra("per_km_fare")) * Math.max(km, min));
            assertEquals("Rs." + fare, text(confirm, R.id.text_totalfare));
            confirm.findViewById(R.id.img_info).performClick();
            assertEquals("Rs." + fare, text(ShadowDialog.getLatestDialog(), R.id.price_tag));
        }
    }
}
