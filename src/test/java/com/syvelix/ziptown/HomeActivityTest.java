/*
 * Drives the home screen through the drawer against the stub server, checking each drawer row's
 * screen, the location permission re-prompt, the server's error dialog for a refused token,
 * logout, the stored card token and the driver call after recreation. Most tests first sign a user
 * in through AppTestBase, then start HomeActivity with preferences holding that user's id and
 * token. The open helper clicks a drawer row and advances the main looper, so it is the way every
 * test reaches a screen. Several tests then wait with waitFor, because the screens fill in from
 * server replies.
 */
package com.syvelix.ziptown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvelix.ziptown.utils.Constants;
import com.syvelix.ziptown.utils.PreferenceStorage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends AppTestBase {
    /**
     * The application context whose preferences the app under test reads, so writing to it here is
     * what signs a user in for HomeActivity.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Clicks drawer row i as the user does, lets the delayed swap run and returns the shown fragment. */
    private static Fragment open(HomeActivity home, int i) {
        // The row view is taken from the adapter so the click goes through the same listener path
        // a real tap uses.
        ListView list = (ListView) home.findViewById(R.id.list_drawer);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // The 300 ms idle must cover the activity's delay before the fragment is swapped in; with
        // a shorter wait findFragmentById would still return the previous screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /**
     * Reads a TextView's text inside a fragment; it fails with a NullPointerException if the
     * fragment has no view yet or the id is absent.
     */
    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void drawerShowsProfileAndEachRowOpensItsScreen() throws Exception {
        // nanoTime makes the email and social id unique on each run, so the signup call never
        // collides with an account the stub server already holds.
        String email = "asha" + System.nanoTime() + "@example.com";
        JSONObject u = post(new JSONObject().put("service", "socialmediasignup").put("email_id", email)
                .put("first_name", "Asha").put("last_name", "Rao").put("social_media_id", "fb" + System.nanoTime()));
        PreferenceStorage.setUserID(u.getString("user_id"), ctx);
        PreferenceStorage.setAccessToken(u.getString("access_token"), ctx);
        HomeActivity home = home();
        TextView name = (TextView) home.findViewById(R.id.user_name);
        // The name arrives from a server profile call after start, so it is polled rather than
        // read at once.
        waitFor(() -> name.getText().toString().equals("Asha Rao"));
        assertEquals(email, PreferenceStorage.getUserEmail(ctx));

        // Entries line up with drawer rows by index; row 4 holds null because it opens a dialog
        // instead of a fragment, which is why the loop below skips 4.
        Class<?>[] screens = {RequestHistoryFragment.class, RupeeBalanceFragment.class, RateCard.class, Settings.class, null, About.class};
        String[] titles = home.getResources().getStringArray(R.array.drawer_menu);
        // The title lives in the action bar's custom view, and after each row is opened it must
        // equal that row's entry in the drawer_menu array.
        TextView title = home.getSupportActionBar().getCustomView().findViewById(R.id.top_txt);
        for (int i : new int[] {0, 1, 2, 3, 5}) {
            assertEquals(screens[i], open(home, i).getClass());
            assertEquals(titles[i], title.getText().toString());
        }

        open(home, 4);
        // The care dialog is reopened before each button because clicking a button starts an
        // activity, and a fresh dialog is needed for the second check.
        ShadowDialog.getLatestDialog().findViewById(R.id.custome_care_email).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        // The chooser wraps the real send intent in EXTRA_INTENT, so the address count is checked
        // on the inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(1, send.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
        open(home, 4);
        ShadowDialog.getLatestDialog().findViewById(R.id.custome_care_number).performClick();
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
    }

    @Test
    public void aLocationDenialAsksAgainUntilTheUserSaysDontAskAgain() {
        HomeActivity home = home();
        String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // The request made when the screen started is kept, so the denial handling can be seen to
        // make a new one.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(fine[0], true);
        home.onRequestPermissionsResult(3, fine, denied);
        // The first argument is evaluated before the assignment, so this compares the old request
        // with the new one and leaves asked holding the new one for the check below.
        assertNotSame(asked, asked = shadowOf(home).getLastRequestedPermission());
        // after "don't ask again" the system would deny at once, so the screen asks no more
        shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(fine[0], false);
        // With rationale now false, a second denial on code 3 must not produce a further request
        // object.
        home.onRequestPermissionsResult(3, fine, denied);
        assertSame(asked, shadowOf(home).getLastRequestedPermission());
    }

    /**
     * True only if started(home) returns an intent whose component is SplashScreenActivity; a null
     * intent or null component gives false.
     */
    private static boolean startedLauncher(HomeActivity home) {
        Intent i = started(home);
        return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(SplashScreenActivity.class.getName());
    }

    private HomeActivity home() {
        return start(HomeActivity.class, null);
    }

    @Test
    public void rupeeBalanceShowsTheServersBalanceAndReferralCode() throws Exception {
        // Two accounts are needed: the friend redeems the second user's referral code, and the
        // second user, signed in last, is the one whose screen is checked.
        JSONObject friend = signedInUser(ctx);
        JSONObject user = signedInUser(ctx);
        String code = post(new JSONObject().put("service", "getreferralcode").put("user_id", user.getString("user_id"))
                .put("access_token", user.getString("access_token"))).getString("referral_code");
        post(new JSONObject().put("service", "usereferralcode").put("user_id", friend.getString("user_id"))
                .put("access_token", friend.getString("access_token")).put("referral_code", code));
        Fragment f = open(home(), 1);
        waitFor(() -> !text(f, R.id.referral_code).isEmpty());
        assertEquals(code, text(f, R.id.referral_code));
        // Both the balance and the referral price read Rs.50 after a single redemption of the
        // code.
        assertEquals("Rs.50", text(f, R.id.rupee_balance));
        assertEquals("Rs.50", text(f, R.id.referral_price));
    }

    @Test
    public void rateCardShowsTheServersDayAndNightFares() throws Exception {
        signedInUser(ctx);
        Fragment f = open(home(), 2);
        waitFor(() -> !text(f, R.id.base_fare_charge).isEmpty());
        // Order is day base fare, day rate per km, night base fare, night rate per km, each
        // formatted as "Rs.<n>/-".
        assertEquals(Arrays.asList("Rs.40/-", "Rs.8/-", "Rs.60/-", "Rs.12/-"), Arrays.asList(text(f, R.id.base_fare_charge),
                text(f, R.id.rate_per_km_charge), text(f, R.id.night_base_fare_charge), text(f, R.id.night_rate_per_km_charge)));
        for (int id : new int[] {R.id.lay_base_fare, R.id.lay_rate_per_km, R.id.lay_night_base_fare, R.id.lay_night_rate_per_km}) {
            assertEquals(View.VISIBLE, f.getView().findViewById(id).getVisibility());
        }
        // Only the four fare rows are visible; the lay and lay_paytm sections stay hidden.
        assertEquals(View.GONE, f.getView().findViewById(R.id.lay).getVisibility());
        assertEquals(View.GONE, f.getView().findViewById(R.id.lay_paytm).getVisibility());
    }

    @Test
    public void settingsResetsPasswordAndLogsOut() throws Exception {
        JSONObject user = signedInUser(ctx);
        HomeActivity home = home();
        Fragment f = open(home, 3);
        f.getView().findViewById(R.id.reset_password).performClick();
        ForgotPassword reset = next(home, ForgotPassword.class);
        assertEquals("Reset Password", ((TextView) reset.findViewById(R.id.forgot_pass_txt)).getText().toString());

        f.getView().findViewById(R.id.logout).performClick();
        // Logout calls the server first and only then starts the launcher, so the test waits for
        // that start.
        waitFor(() -> startedLauncher(home));
        Intent launcher = shadowOf(home).getNextStartedActivity();
        // CLEAR_TASK means the launcher replaces the back stack, so Back cannot return to the
        // signed-in home screen.
        assertTrue((launcher.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("", PreferenceStorage.getAccessToken(ctx));
        assertEquals("", PreferenceStorage.getUserId(ctx));
        // The server must also have dropped the old token: the same id and token now get a Failure
        // status.
        JSONObject after = post(new JSONObject().put("service", "viewprofile").put("user_id", user.getString("user_id"))
                .put("access_token", user.getString("access_token")));
        assertEquals("Failure", after.getString("status"));
    }

    @Test
    public void aboutShowsNameAndVersionAndOpensItsLinks() throws Exception {
        signedInUser(ctx);
        HomeActivity home = home();
        Fragment f = open(home, 5);
        assertEquals(home.getPackageManager().getApplicationLabel(home.getApplicationInfo()).toString(), text(f, R.id.about_app_name));
        assertTrue(text(f, R.id.app_version).startsWith("Version "));
        f.getView().findViewById(R.id.website).performClick();
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Constants.WebSite, view.getDataString());
    }

    @Test
    public void aRefusedTokenShowsTheServersErrorOnEachScreen() throws Exception {
        signedInUser(ctx);
        // The user id stays valid but the token is replaced, so each server call the screens make
        // is refused.
        PreferenceStorage.setAccessToken("expired", ctx);
        HomeActivity home = home();
        String refused = "Invalid access token. Please sign in again.";
        // Scans every shown dialog for the error text, since other dialogs can also be open at the
        // time.
        BooleanSupplier shown = () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                TextView msg = (TextView) d.findViewById(R.id.error_msg);
                if (d.isShowing() && msg != null && msg.getText().toString().equals(refused)) return true;
            }
            return false;
        };
        waitFor(shown);
        for (int row : new int[] {1, 2}) {
            // Clearing the recorded dialogs first keeps the previous screen's error dialog from
            // satisfying the next wait.
            ShadowDialog.reset();
            open(home, row);
            waitFor(shown);
        }
        ShadowDialog.reset();
        open(home, 3).getView().findViewById(R.id.logout).performClick();
        waitFor(shown);
        // A refused logout neither clears the stored token nor goes back to the launcher.
        assertEquals("expired", PreferenceStorage.getAccessToken(ctx));
        assertFalse(startedLauncher(home));
    }

    @Test
    public void theCardTokenKeepsItsOwnFileThroughClearStorage() {
        PreferenceStorage.saveStoredCardToken(ctx, "card-1");
        PreferenceStorage.setAccessToken("token-1", ctx);
        // The card token is not stored under that key in the main preferences that hasKey checks,
        // so clearStorage, which empties those preferences, leaves it in place.
        assertFalse(PreferenceStorage.hasKey(PreferenceStorage.STORED_CARD_TOKEN, ctx));
        PreferenceStorage.clearStorage(ctx);
        assertEquals("", PreferenceStorage.getAccessToken(ctx));
        assertEquals("card-1", PreferenceStorage.getStoredcardToken(ctx));
    }

    @Test
    public void aTappedPushCallsTheStoredDriverAlsoAfterTheScreenIsRecreated() throws Exception {
        String phone = signedInUser(ctx).getString("phone_nos");
        // Stores a driver record for request 7; 9000000001 is the driver's number, which the call
        // button is expected to dial rather than the user's own phone.
        PreferenceStorage.saveDriverdata(ctx, "7", "3", "Ravi Kumar", "Bike courier", "9000000001", "", 18.5362, 73.894,
                18.5289, 73.8744, "yes", "30", "2024-05-01 12:30:00");
        assertEquals(phone, PreferenceStorage.getUserPhone(ctx));
        // The extras make the screen open on the assigned request 7, whose driver data was just
        // stored.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, new Intent(ctx, HomeActivity.class)
                .putExtra("request_assigned_dialog", "true").putExtra("requests_id", "7")).setup();
        // recreated (as on turning the device), it still shows the tracking screen, whose call button asks and then calls
        controller.recreate();
        HomeActivity home = controller.get();
        home.findViewById(R.id.call_btn).performClick();
        // The grant is set before the callback so the activity finds CALL_PHONE held when it
        // handles request code 5.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        home.onRequestPermissionsResult(5, new String[] {Manifest.permission.CALL_PHONE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("tel:9000000001", shadowOf(home).getNextStartedActivity().getDataString());
        // Destroying the controller ends the screen before its stored driver data is cleared.
        controller.pause().stop().destroy();
        PreferenceStorage.clearDriverData(ctx);
        // Clearing driver data leaves the user's own phone number in storage.
        assertEquals(phone, PreferenceStorage.getUserPhone(ctx));
    }
}
