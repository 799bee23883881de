/*
 * Checks the fares the app shows and the server returns against fare(), a local recomputation of
 * the tariff, then the promo-code screen's checks and the Payment screen's stored choice and
 * free-delivery count. Since the clock may cross 22:00 or 06:00 while a test runs, each fare check
 * reads day or night from the returned base fare and accepts it if it matches the clock either
 * before or after the request. ask() builds the signed-in request body that the server calls
 * share.
 */
package com.syvelix.ziptown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.syvelix.ziptown.utils.PreferenceStorage;
import com.syvelix.ziptown.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FareTest extends AppTestBase {
    // Stub server places: Shaniwar Wada (pickup), Dagdusheth temple (under the minimum km), Koregaon Park.
    static final double LAT = 18.5195, LNG = 73.8553, DG_LAT = 18.5164, DG_LNG = 73.8561, KP_LAT = 18.5362, KP_LNG = 73.8940;

    /** Night rates run from 22:00 to 06:00 by the clock. */
    static boolean night() {
        // The value is treated as an hour of the day: 23 and 3 count as night, 6 and 21 do not.
        int hour = Utils.getCurrentTimestamp();
        return hour >= 22 || hour < 6;
    }

    /** The tariff: base + per km over max(minimum 3 km, 1.2 x road km [x 2 for a return]); road km = great-circle x 1.2. */
    static int fare(double lat, double lng, boolean returnTrip, boolean night) {
        // Haversine formula: h is the squared half-chord, 2·atan2(√h, √(1−h)) the central angle,
        // and the Earth's radius of 6371 km turns it into great-circle km, then × 1.2 for road km.
        double dLat = Math.toRadians(lat - LAT), dLng = Math.toRadians(lng - LNG);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(LAT)) * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(dLng / 2), 2);
        double road = 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h)) * 1.2;
        // For 2 road km, a one-way day trip is 1.2 × 2 = 2.4 km, under the 3 km minimum, so 40 + 8
        // × 3 = 64; a return night trip is 4.8 km, so round(60 + 12 × 4.8) = 118.
        return (int) Math.round((night ? 60 : 40) + (night ? 12 : 8) * Math.max(3, 1.2 * road * (returnTrip ? 2 : 1)));
    }

    /**
     * The signed-in user's id and token come from PreferenceStorage; callers add the service's own
     * fields to the returned object.
     */
    static JSONObject ask(Context context, String service) throws Exception {
        return new JSONObject().put("service", service).put("user_id", PreferenceStorage.getUserId(context))
                .put("access_token", PreferenceStorage.getAccessToken(context));
    }

    @Test
    public void fareEstimateShowsTheFareAndNightChargeText() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signedInUser(app);
        // The night window is stored as "22" and "06"; the description asserted below reads "10 PM
        // to 06 AM".
        PreferenceStorage.setNightChargeFrom("22", app);
        PreferenceStorage.setNightChargeTo("06", app);
        Intent intent = new Intent(app, FareEstimate.class).putExtra("pickupLat", LAT).putExtra("pickupLongi", LNG)
                .putExtra("deliveryLat", KP_LAT).putExtra("deliveryLongi", KP_LNG).putExtra("pickupAddress", "12,Rose Villa,Shaniwar Peth")
                .putExtra("deliveryAddress", "4,Lane 5,Koregaon Park").putExtra("isReturnDelivery", true);
        // The night state is sampled before the screen asks the server, and the base fare shown
        // (Rs.60 only at night) tells which rate the server used.
        boolean before = night();
        FareEstimate estimate = Robolectric.buildActivity(FareEstimate.class, intent).setup().get();
        TextView price = (TextView) estimate.findViewById(R.id.price_tag);
        waitFor(() -> price.getText().toString().startsWith("Rs."));
        boolean atNight = ((TextView) estimate.findViewById(R.id.base_fare)).getText().toString().equals("Rs.60");
        assertTrue(atNight == before || atNight == night());
        assertEquals("Rs." + fare(KP_LAT, KP_LNG, true, atNight), price.getText().toString());
        assertEquals(atNight ? "Rs.12" : "Rs.8", ((TextView) estimate.findViewById(R.id.per_km)).getText().toString());
        assertTrue(((TextView) estimate.findViewById(R.id.fare_estimate_desc)).getText().toString()
                .endsWith("Night charges will be applicable for all requests between 10 PM to 06 AM"));
        CheckBox returnTrip = (CheckBox) estimate.findViewById(R.id.return_delivery);
        // The return flag from the intent is shown ticked and cannot be changed on this screen.
        assertTrue(returnTrip.isChecked() && !returnTrip.isEnabled());

        // without a network the screen says so instead of asking the server
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(FareEstimate.class, intent).setup();
        assertEquals(app.getString(R.string.network_connection), dialogText());
    }

    @Test
    public void promoCodeAcceptsTheServersCodesOnly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signedInUser(app);
        PromoCode promo = Robolectric.buildActivity(PromoCode.class).setup().get();
        EditText code = (EditText) promo.findViewById(R.id.promo_code);
        promo.findViewById(R.id.apply_promo).performClick();
        assertEquals("Please enter your promo code.", ShadowToast.getTextOfLatestToast());

        code.setText("NOSUCH10");
        promo.findViewById(R.id.apply_promo).performClick();
        // An invalid code clears the field once the server's reply is handled, so the empty field
        // marks the reply's arrival; nothing is stored as the promo code.
        waitFor(() -> code.getText().length() == 0);
        assertEquals("Invalid promo code.", dialogText());
        assertEquals("", PreferenceStorage.getPromoCode(app));

        code.setText("ZIP50");
        promo.findViewById(R.id.apply_promo).performClick();
        waitFor(() -> "ZIP50".equals(PreferenceStorage.getPromoCode(app)));
        assertEquals("Promo code applied successfully.\nRs.50 off on this delivery.", dialogText());
    }

    @Test
    public void paymentStoresTheChoiceAndShowsFreeDeliveries() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signedInUser(app);
        // The referral code is fetched for the first sign-in, then redeemed after signing in
        // again, and the reply counts one free ride.
        String referral = post(ask(app, "getreferralcode")).getString("referral_code");
        signedInUser(app);
        assertEquals("1", post(ask(app, "usereferralcode").put("referral_code", referral)).getString("free_ride_count"));

        // as ConfirmRequest's payment button opens it
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class).putExtra("fragment", "2")).setup().get();
        TextView freeRides = (TextView) home.findViewById(R.id.layFreeRides);
        // The free-delivery line appears only after the server's count arrives, so the test waits
        // for it to become visible.
        waitFor(() -> freeRides.getVisibility() == View.VISIBLE);
        assertEquals("You have 1 free deliveries.", freeRides.getText().toString());
        // Picking the cash row stores "Cash" as the payment type and finishes the activity,
        // returning to the caller.
        home.findViewById(R.id.lay).performClick();
        assertEquals("Cash", PreferenceStorage.getPaymentType(app));
        assertTrue(home.isFinishing());
    }

    @Test
    public void serverFaresFollowTheTariff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signedInUser(app);
        // under the minimum km, one way, return
        double[][] trips = {{DG_LAT, DG_LNG, 0}, {KP_LAT, KP_LNG, 0}, {KP_LAT, KP_LNG, 1}};
        for (double[] trip : trips) {
            boolean returnTrip = trip[2] == 1, before = night();
            JSONObject fare = post(ask(app, "calculatefare").put("source_latitude", LAT).put("source_longitude", LNG)
                    .put("destination_latitude", trip[0]).put("destination_longitude", trip[1]).put("return_flag", returnTrip ? "yes" : "no"));
            // A basic cost of "60" marks the night rate; the per-km cost must agree with it (12 at
            // night, 8 by day).
            boolean atNight = fare.getString("basic_cost").equals("60");
            assertTrue(atNight == before || atNight == night());
            assertEquals(atNight ? "12" : "8", fare.getString("per_km_cost"));
            assertEquals("" + fare(trip[0], trip[1], returnTrip, atNight), fare.getString("total_cost"));
        }

        // makearequest charges the same tariff (here a return trip less the promo's Rs.50)
        boolean before = night();
        JSONObject request = post(ask(app, "makearequest").put("pickup_latitude", LAT).put("pickup_longitude", LNG)
                .put("delivery_latitude", KP_LAT).put("delivery_longitude", KP_LNG).put("return_flag", "yes")
                .put("payment_type", "Cash").put("promo_code", "ZIP50"));
        // The request is cancelled at once so it does not stay open on the server.
        post(new JSONObject().put("service", "driverupdate").put("requests_id", request.getString("requests_id")).put("request_status", "Cancelled"));
        int total = Integer.parseInt(request.getString("total_fare"));
        // The promo takes Rs.50 off the tariff; either the night state before or after the request
        // is accepted.
        assertTrue(total == fare(KP_LAT, KP_LNG, true, before) - 50 || total == fare(KP_LAT, KP_LNG, true, night()) - 50);
    }
}
