/*
 * Robolectric tests of the account flows against StubServer. They cover Facebook sign-in and
 * sign-up routed by phone verification, the no-network toast, forgot-password checks and replies,
 * and the push-token service. Each test builds screens and clicks, then uses AppTestBase's next
 * and waitFor to follow started intents while AsyncTasks run on real threads. The Facebook account
 * is chosen per click through the "ziptown.facebook.account" property as id,name,email.
 */
package com.syvelix.ziptown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.syvelix.ziptown.services.RegistrationIntentService;
import com.syvelix.ziptown.utils.PreferenceStorage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {
    /**
     * The application context is the one the screens use, so PreferenceStorage reads and writes
     * the same preferences here as in the app.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void facebookSignedOut() {
        // Logging out and clearing the property keeps a Facebook session or account from carrying
        // into the next test.
        LoginManager.getInstance().logOut();
        System.clearProperty("ziptown.facebook.account");
    }

    /** Signs in through the Facebook stand-in as id,name,email from the screen's connect button. */
    private static void connectFacebook(Activity screen, int button, String account) {
        // Set before the click so the login the click starts finds it.
        System.setProperty("ziptown.facebook.account", account);
        screen.findViewById(button).performClick();
    }

    @Test
    public void facebookSignInGoesHomeWhenThePhoneIsVerifiedElseToRegisterViaSocialMedia() throws Exception {
        // Registers a verified user on the server, then clearStorage drops the local session so
        // sign-in starts signed out while the server still knows the email.
        JSONObject user = signedInUser(ctx);
        PreferenceStorage.clearStorage(ctx);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // nanoTime makes the Facebook id new each run, so the match is by email to the verified
        // user, which leads Home and stores that user's id with phone verified "Yes".
        connectFacebook(signIn, R.id.connect_facebook, "fb" + System.nanoTime() + ",Asha Rao," + user.getString("email_id"));
        next(signIn, HomeActivity.class);
        assertEquals(user.getString("user_id"), PreferenceStorage.getUserId(ctx));
        assertEquals("Yes", PreferenceStorage.getPhoneVerified(ctx));

        // An email the server has never seen leads to RegisterViaSocialMedia with the email filled
        // in and phone verified "No".
        String email = "fbnew" + System.nanoTime() + "@example.com";
        SignInActivity again = Robolectric.buildActivity(SignInActivity.class).setup().get();
        connectFacebook(again, R.id.connect_facebook, "fb" + System.nanoTime() + ",Ravi Shah," + email);
        RegisterViaSocialMedia social = next(again, RegisterViaSocialMedia.class);
        assertEquals(email, ((TextView) social.findViewById(R.id.email)).getText().toString());
        assertEquals("No", PreferenceStorage.getPhoneVerified(ctx));
    }

    @Test
    public void facebookSignUpFromRegisterFirstScreen() throws Exception {
        String email = "fbsignup" + System.nanoTime() + "@example.com";
        RegisterFirstScreen register = Robolectric.buildActivity(RegisterFirstScreen.class).setup().get();
        connectFacebook(register, R.id.connect_fb, "fb" + System.nanoTime() + ",Meera Joshi," + email);
        RegisterViaSocialMedia social = next(register, RegisterViaSocialMedia.class);
        assertEquals(email, ((TextView) social.findViewById(R.id.email)).getText().toString());
        // Reads the profile with the session the sign-up stored, showing the server account
        // carries this email.
        JSONObject profile = post(new JSONObject().put("service", "viewprofile").put("user_id", PreferenceStorage.getUserId(ctx))
                .put("access_token", PreferenceStorage.getAccessToken(ctx)));
        assertEquals(email, profile.getString("email_id"));

        JSONObject user = signedInUser(ctx);
        RegisterFirstScreen verified = Robolectric.buildActivity(RegisterFirstScreen.class).setup().get();
        connectFacebook(verified, R.id.connect_fb, "fb" + System.nanoTime() + ",Asha Rao," + user.getString("email_id"));
        next(verified, HomeActivity.class);
        assertEquals(user.getString("user_id"), PreferenceStorage.getUserId(ctx));
    }

    @Test
    public void facebookWithoutNetworkSaysSo() {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Dropped after setup, so the screen was created with a network, and only the click sees
        // none.
        shadowOf(cm).setActiveNetworkInfo(null);
        connectFacebook(signIn, R.id.connect_facebook, "fb1,Asha Rao,asha@example.com");
        assertEquals(ctx.getString(R.string.network_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgotPasswordSendsTheResetLinkOrShowsTheServersError() throws Exception {
        JSONObject user = signedInUser(ctx);
        ForgotPassword forgot = Robolectric.buildActivity(ForgotPassword.class).setup().get();
        EditText email = (EditText) forgot.findViewById(R.id.email);
        email.setText("not an email");
        forgot.findViewById(R.id.done).performClick();
        assertEquals(ctx.getString(R.string.enter_valid_email), ShadowToast.getTextOfLatestToast());
        // No dialog means the invalid address was stopped before any request.
        assertEquals(null, ShadowDialog.getLatestDialog());

        email.setText(user.getString("email_id"));
        // While down is set, the request fails and the screen must show request_failed in the
        // error dialog; it is cleared before the next cases so they reach the server.
        StubServer.down = true;
        forgot.findViewById(R.id.done).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.error_msg) != null
                && ctx.getString(R.string.request_failed).equals(dialogText()));
        StubServer.down = false;

        // Each case holds the email, the expected message, and whether pressing OK finishes the
        // screen: an unknown email stays, a registered one finishes.
        String[][] cases = {{"nobody" + System.nanoTime() + "@example.com", "Email is not registered.", "false"},
                {user.getString("email_id"), "Password reset link has been sent to your registered email.", "true"}};
        for (String[] c : cases) {
            email.setText(c[0]);
            forgot.findViewById(R.id.done).performClick();
            // The dialog appears only after the reply, so the loop waits for it to show with its
            // message view.
            waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.error_msg) != null);
            assertEquals(c[1], ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.error_msg)).getText().toString());
            // status_change_no is the dialog's OK button.
            ShadowDialog.getLatestDialog().findViewById(R.id.status_change_no).performClick();
            assertEquals(Boolean.parseBoolean(c[2]), forgot.isFinishing());
        }
    }

    @Test
    public void registrationServiceRecordsThePushTokenAndBroadcasts() {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // Robolectric records the service SignInActivity starts but does not run it, so it is
        // built below with the same intent.
        Intent start = shadowOf(signIn).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), start.getComponent().getClassName());
        AtomicBoolean received = new AtomicBoolean();
        // Registered before the service runs so the broadcast cannot be missed.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                received.set(true);
            }
        }, new IntentFilter("registrationComplete"));
        // Drives onStartCommand, and waitFor then spins the main looper until the broadcast
        // arrives.
        Robolectric.buildService(RegistrationIntentService.class, start).create().startCommand(0, 1);
        waitFor(received::get);
        // True only when getToken returned in this environment, as the service writes false on any
        // exception.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(PreferenceStorage.SENT_TOKEN_TO_SERVER, false));
    }
}
