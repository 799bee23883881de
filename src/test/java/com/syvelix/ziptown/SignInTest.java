/*
 * Checks how a signed-in launch and an email sign-in route the user, run under Robolectric against
 * StubServer. book and driver post the booking and driver-update requests directly, so a test can
 * put a request into a given state before any screen looks at it; routed builds SignInActivity
 * with the user_status extra and returns the intent it starts. Payments are observed through
 * PaymentGateway.transactions, where each entry's first two items are the request id and the
 * amount; tests compare against the size taken beforehand because earlier entries may already be
 * there.
 */
package com.syvelix.ziptown;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.paytm.pgsdk.PaymentGateway;
import com.syvelix.ziptown.utils.PreferenceStorage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The signed-in launcher, sign-in by email and SignInActivity's routing by the latest request's status. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTestBase {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** A request from Shaniwar Wada to Pune Railway Station booked for user as ConfirmRequest books it. */
    private static JSONObject book(JSONObject user, String paymentType) throws Exception {
        // Fixed pickup and delivery coordinates with no return trip; the answer carries
        // requests_id, driver_name and total_fare, which the tests read.
        return post(new JSONObject().put("service", "makearequest").put("user_id", user.getString("user_id"))
                .put("access_token", user.getString("access_token")).put("pickup_latitude", 18.5195).put("pickup_longitude", 73.8553)
                .put("delivery_latitude", 18.5289).put("delivery_longitude", 73.8744).put("return_flag", "no")
                .put("payment_type", paymentType).put("rupee_balance", "No"));
    }

    private static JSONObject driver(JSONObject request, String status) throws Exception {
        // Moves the request on as the driver would: the tests pass "" for the next step (one step
        // is a pickup, three reach delivery) or name a status such as "No Show" or "Cancelled".
        return post(new JSONObject().put("service", "driverupdate").put("requests_id", request.getString("requests_id"))
                .put("request_status", status));
    }

    /** SignInActivity as SplashScreenActivity.getUserStatus starts it; waits until it routes on. */
    private static Intent routed(Context context) {
        // setup() runs the screen up to resumed, where it asks for the request status; waitFor
        // then polls until it has started the next screen.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class,
                new Intent(context, SignInActivity.class).putExtra("user_status", true)).setup().get();
        waitFor(() -> started(signIn) != null);
        return shadowOf(signIn).getNextStartedActivity(); // taken off the app's list of started activities
    }

    @Test
    public void signedInLauncherWithADeliveryInProgressGoesHomeKeepingTheDriver() throws Exception {
        // Card booking after one driver step: a delivery in progress.
        JSONObject request = book(signedInUser(ctx), "Card");
        driver(request, ""); // the driver picks the parcel up
        int payments = PaymentGateway.transactions.size();
        // The launcher finishes itself and hands over to SignInActivity.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertTrue(splash.isFinishing());
        SignInActivity signIn = next(splash, SignInActivity.class);
        waitFor(() -> started(signIn) != null);
        driver(request, "Cancelled"); // frees the driver for other tests
        assertEquals(HomeActivity.class.getName(), started(signIn).getComponent().getClassName());
        // A delivery in progress starts no payment.
        assertEquals(payments, PaymentGateway.transactions.size());
        // Routing stores request id, driver name and confirm_request "yes" in the default shared
        // preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        assertEquals(request.getString("requests_id"), prefs.getString("request_id", ""));
        assertEquals(request.getString("driver_name"), prefs.getString("driver_name", ""));
        assertEquals("yes", prefs.getString("confirm_request", ""));
    }

    @Test
    public void signInByEmailWithNoRequestGoesHome() throws Exception {
        // An account that exists, with the local session wiped, so the screen starts signed out.
        JSONObject user = signedInUser(ctx);
        PreferenceStorage.clearStorage(ctx);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // Clicking with both fields empty only toasts enter_email.
        signIn.findViewById(R.id.sign_in).performClick();
        assertEquals(ctx.getString(R.string.enter_email), ShadowToast.getTextOfLatestToast());

        ((EditText) signIn.findViewById(R.id.email)).setText(user.getString("email_id"));
        ((EditText) signIn.findViewById(R.id.password)).setText("wrong1");
        // A wrong password shows the server's message in an error dialog, closed with its negative
        // button.
        signIn.findViewById(R.id.sign_in).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.error_msg) != null);
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("Invalid email or password.", ((TextView) error.findViewById(R.id.error_msg)).getText().toString());
        error.findViewById(R.id.status_change_no).performClick();

        ((EditText) signIn.findViewById(R.id.password)).setText("secret1");
        StubServer.down = true;
        signIn.findViewById(R.id.sign_in).performClick();
        // The text is checked as well because the latest dialog may still be the earlier one,
        // which also has error_msg.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.error_msg) != null
                && ctx.getString(R.string.request_failed).equals(dialogText()));
        StubServer.down = false;
        // With the server back the sign-in succeeds, goes Home, and stores the user id and
        // phone_verified "yes".
        signIn.findViewById(R.id.sign_in).performClick();
        waitFor(() -> started(signIn) != null); // userrequeststatus answers ErrorCode 38: no open request
        assertEquals(HomeActivity.class.getName(), started(signIn).getComponent().getClassName());
        assertEquals(user.getString("user_id"), PreferenceStorage.getUserId(ctx));
        assertEquals("yes", PreferenceStorage.getPhoneVerified(ctx));
    }

    @Test
    public void routingSendsWhatIsOwedToPaymentAndAnUnratedDeliveryToRating() throws Exception {
        // A No Show costs the cancellation charge: PayTM, which the billing stand-in leaves unpaid.
        JSONObject noShow = book(signedInUser(ctx), "Cash");
        driver(noShow, "No Show");
        // Counted once; the next payments are expected at this index and the one after.
        int payments = PaymentGateway.transactions.size();
        assertEquals(HomeActivity.class.getName(), routed(ctx).getComponent().getClassName());
        assertEquals(ctx.getString(R.string.paytm_payment_not_done), ShadowToast.getTextOfLatestToast());
        // The gateway gets the request id and "30", the charge the server sets on a No Show.
        assertEquals(noShow.getString("requests_id"), PaymentGateway.transactions.get(payments)[0]);
        assertEquals("30", PaymentGateway.transactions.get(payments)[1]);

        // A delivered card request not paid yet: PayTM for the fare.
        JSONObject card = book(signedInUser(ctx), "Card");
        // Three driver steps bring the card request to delivery, so routing asks for its
        // total_fare.
        driver(card, "");
        driver(card, "");
        driver(card, "");
        assertEquals(HomeActivity.class.getName(), routed(ctx).getComponent().getClassName());
        assertArrayEquals(new String[]{card.getString("requests_id"), card.getString("total_fare")},
                new String[]{PaymentGateway.transactions.get(payments + 1)[0], PaymentGateway.transactions.get(payments + 1)[1]});

        // A delivered cash request (paid on delivery) not rated yet: RateDriver.
        JSONObject cash = book(signedInUser(ctx), "Cash");
        // A delivered cash request owes nothing, so it goes to RateDriver with status "Completed"
        // and its fare, and no third payment is added.
        driver(cash, "");
        driver(cash, "");
        driver(cash, "");
        Intent rate = routed(ctx);
        assertEquals(RateDriver.class.getName(), rate.getComponent().getClassName());
        assertEquals("Completed", rate.getStringExtra("request_status"));
        assertEquals(cash.getString("total_fare"), rate.getStringExtra("total_fare"));
        assertEquals(payments + 2, PaymentGateway.transactions.size());
    }
}
