/*
 * Checks the rating step after a delivery: the launcher routing a delivered, unrated request to
 * RateDriver, sending the rating with a server failure and retry, and the rules for low ratings
 * and reason buttons. The first test builds a completed request on the stub server and follows it
 * from the splash screen. The second starts RateDriver directly with extras for a status other
 * than delivered. Error text is read from the app's dialog through dialogText.
 */
package com.syvelix.ziptown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Rating the driver after a delivery, and RateDriver's rating rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RateDriverTest extends AppTestBase {

    @Test
    public void ratingACompletedDeliveryIsSentAndTheAppGoesHome() throws Exception {
        JSONObject user = signedInUser(RuntimeEnvironment.getApplication());
        // A JSON fragment with the user's id and token, spliced into the request bodies below.
        String auth = "\"user_id\":\"" + user.getString("user_id") + "\",\"access_token\":\"" + user.getString("access_token") + "\"";
        // Koregaon Park -> Pune Railway Station, cash, driven to Completed by the driver's app stand-in.
        JSONObject made = post(new JSONObject("{\"service\":\"makearequest\"," + auth + ",\"pickup_latitude\":18.5362,"
                + "\"pickup_longitude\":73.894,\"delivery_latitude\":18.5289,\"delivery_longitude\":73.8744,\"payment_type\":\"Cash\","
                + "\"pickup_address\":\"Koregaon Park\",\"delivery_address\":\"Pune Railway Station\"}"));
        String id = made.getString("requests_id");
        // Three driver updates bring the request to the state the launcher treats as completed and
        // unrated.
        for (int i = 0; i < 3; i++) {
            post(new JSONObject().put("service", "driverupdate").put("requests_id", id));
        }

        // The launcher routes the delivered, unrated request to RateDriver.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Splash goes to SignInActivity, which then opens RateDriver for the unrated request.
        SignInActivity status = next(splash, SignInActivity.class);
        RateDriver rate = next(status, RateDriver.class);
        // For a delivered request the price shown is the request's total fare, prefixed "Rs. ".
        assertEquals("Rs. " + made.getString("total_fare"), ((TextView) rate.findViewById(R.id.price)).getText().toString());
        assertEquals(made.getString("driver_name"), ((TextView) rate.findViewById(R.id.driver_name)).getText().toString());

        View done = rate.findViewById(R.id.rating_done);
        done.performClick();
        // With no stars set, sending is refused before any server call.
        assertEquals("Rating cannot be blank.", dialogText());

        ((RatingBar) rate.findViewById(R.id.rating)).setRating(4);
        // a rating the server cannot take is shown as failed, and can be sent again
        StubServer.down = true;
        done.performClick();
        // The failure text is read only after the progress dialog closes, once the server reply
        // has been handled.
        waitFor(() -> !rate.progressDialog.isShowing());
        assertEquals(rate.getString(R.string.request_failed), dialogText());
        StubServer.down = false;
        done.performClick();
        // A successful rating goes back through SignInActivity, which then starts HomeActivity.
        SignInActivity again = next(rate, SignInActivity.class);
        assertEquals("Rating successful", ShadowToast.getTextOfLatestToast());
        waitFor(() -> started(again) != null);
        assertEquals(HomeActivity.class.getName(), started(again).getComponent().getClassName());
        JSONObject list = post(new JSONObject("{\"service\":\"requestlist\"," + auth + ",\"offset\":\"0\"}"));
        // The server's request list now marks the newest request as rated.
        assertEquals("Yes", list.getJSONArray("request_list").getJSONObject(0).getString("rating"));
    }

    @Test
    public void lowRatingNeedsAReasonAndOtherNeedsAComment() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RateDriver.class)
                .putExtra("request_status", "No Show").putExtra("total_fare", "120").putExtra("cancel_charge", "30");
        RateDriver rate = Robolectric.buildActivity(RateDriver.class, intent).setup().get();
        // Any status but a delivered one shows the cancellation charge.
        assertEquals("Rs. 30", ((TextView) rate.findViewById(R.id.price)).getText().toString());

        RatingBar bar = (RatingBar) rate.findViewById(R.id.rating);
        View reasons = rate.findViewById(R.id.low_rating_lay);
        // the reasons' offset is set from the views' heights once they are laid out
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((ViewGroup.MarginLayoutParams) reasons.getLayoutParams()).topMargin > 0);
        // Two stars shows the reasons; three stars below hides them, so the cut lies between 2 and
        // 3.
        bar.setRating(2);
        assertEquals(View.VISIBLE, reasons.getVisibility());
        rate.findViewById(R.id.rating_done).performClick();
        assertEquals("Please tell us what was wrong?", dialogText());

        Button[] buttons = {(Button) rate.findViewById(R.id.arrival_time), (Button) rate.findViewById(R.id.service),
                (Button) rate.findViewById(R.id.trip_route), (Button) rate.findViewById(R.id.other)};
        // Exactly one reason is selected at a time: the pressed button gets the accent colour and
        // a GradientDrawable background, and every other button goes back to black text and its
        // StateListDrawable.
        for (Button pressed : buttons) {
            pressed.performClick();
            for (Button b : buttons) {
                boolean on = b == pressed;
                assertTrue(b.getText().toString(), on ? b.getBackground() instanceof GradientDrawable : b.getBackground() instanceof StateListDrawable);
                assertEquals(rate.getResources().getColor(on ? R.color.color_00a2d0 : R.color.color_000000), b.getCurrentTextColor());
            }
        }
        // "other" is chosen last: it needs a comment.
        rate.findViewById(R.id.rating_done).performClick();
        assertEquals("Please provide details for your review.", dialogText());

        bar.setRating(3);
        assertEquals(View.GONE, reasons.getVisibility());
    }
}
