/*
 * Drives the email sign-up screens and the phone step after a social sign-in under Robolectric
 * against StubServer, checking toasts, availability marks, error dialogs and what the server and
 * PreferenceStorage hold afterwards. Each test makes its own users: fresh() hands out numbers not
 * used earlier in the run, and emailSignUp posts the request the first screen sends and stores the
 * returned session so the screens built next act as that user. Dialog checks count the shown
 * dialogs before an action and wait for one beyond that count, so an earlier dialog is not
 * mistaken for the new one. StubServer.down is switched on only around the failure checks and back
 * off afterwards.
 */
package com.syvelix.ziptown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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

/** Sign-up by email (RegisterFirst/Second/ThirdScreen) and the phone step after a Facebook sign-in (RegisterViaSocialMedia). */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends AppTestBase {

    /**
     * Seeded from the clock so numbers differ between runs, and kept below 10^8 so fresh() can
     * format it as eight digits. Static because all tests share it; it is changed only inside the
     * synchronized fresh().
     */
    private static long seq = System.nanoTime() % 100000000L;
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Pre-increments seq and keeps its last eight digits, zero-padded, after "76", giving ten
     * digits; e.g. seq 41 becomes 42 and yields "7600000042". At 99999999 the next value wraps to
     * "7600000000".
     */
    private static synchronized String fresh() {
        return String.format("76%08d", ++seq % 100000000L);
    }

    /** Waits for the next dialog the screen shows (after the shown dialogs counted by before). */
    private static Dialog dialogAfter(int before) {
        // Both conditions must hold: a dialog beyond the counted ones, and the latest dialog
        // having error_msg, so a dialog without that view does not end the wait.
        waitFor(() -> ShadowDialog.getShownDialogs().size() > before
                && ShadowDialog.getLatestDialog().findViewById(R.id.error_msg) != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Casts without checking; callers pass only TextViews, EditText included since it extends
     * TextView.
     */
    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    /** The drawable resource shown as the availability mark once the check answered, or 0. */
    private static int mark(Activity screen, int id) {
        // Yields 0 while the mark is hidden or has no drawable, so a wait for a given drawable
        // keeps polling until the check has answered; the id is Robolectric's record of the
        // resource the drawable was created from.
        ImageView image = (ImageView) screen.findViewById(id);
        return image.getVisibility() == View.VISIBLE && image.getDrawable() != null
                ? shadowOf(image.getDrawable()).getCreatedFromResId() : 0;
    }

    /** An emailsignup as RegisterFirstScreen sends it, its session kept as that screen keeps it. */
    private JSONObject emailSignUp(String phone) throws Exception {
        // The email is built from the phone, so it is as unused as the number; the password
        // travels Base64-encoded, as the screen sends it.
        JSONObject user = post(new JSONObject().put("service", "emailsignup").put("email_id", "u" + phone + "@example.com")
                .put("phone_nos", phone).put("password", Base64.encodeToString("secret1".getBytes("UTF-8"), Base64.DEFAULT)));
        // Storing user id, token and phone_verified lets the verification screens built next send
        // their requests as this user.
        PreferenceStorage.setUserID(user.getString("user_id"), ctx);
        PreferenceStorage.setAccessToken(user.getString("access_token"), ctx);
        PreferenceStorage.setPhoneVerified(user.getString("phone_verified"), ctx);
        return user;
    }

    /**
     * Reads the user's record on the server, used to check what the screens changed there rather
     * than what they show.
     */
    private JSONObject profile(JSONObject user) throws Exception {
        return post(new JSONObject().put("service", "viewprofile").put("user_id", user.getString("user_id"))
                .put("access_token", user.getString("access_token")));
    }

    @Test
    public void registerByEmailMarksAvailabilityAndOpensVerification() throws Exception {
        // An existing user; its phone number is entered later to get the "already exists" answer.
        JSONObject taken = signedInUser(ctx);
        RegisterFirstScreen first = Robolectric.buildActivity(RegisterFirstScreen.class).setup().get();
        // Next with every field empty: the phone is the first thing the screen complains about.
        first.findViewById(R.id.next_layout).performClick();
        assertEquals(ctx.getString(R.string.enter_phone), ShadowToast.getTextOfLatestToast());

        EditText mobile = (EditText) first.findViewById(R.id.mobile_number);
        EditText email = (EditText) first.findViewById(R.id.email_address);
        // Counted before the check so dialogAfter waits for the dialog this check raises.
        int dialogs = ShadowDialog.getShownDialogs().size();
        mobile.setText(taken.getString("phone_nos"));
        // Moving focus from the mobile field to the email field is what starts the phone check in
        // this test.
        mobile.requestFocus();
        email.requestFocus();
        waitFor(() -> mark(first, R.id.valid_phone) == R.drawable.not_available_img);
        assertEquals("Phone number already exists.", text(dialogAfter(dialogs).findViewById(R.id.error_msg)));

        // With the server down the same check must end in the request_failed dialog and leave its
        // progress bar hidden.
        StubServer.down = true;
        dialogs = ShadowDialog.getShownDialogs().size();
        mobile.requestFocus();
        email.requestFocus();
        assertEquals(ctx.getString(R.string.request_failed), text(dialogAfter(dialogs).findViewById(R.id.error_msg)));
        assertEquals(View.GONE, first.findViewById(R.id.valid_phone_progressbar).getVisibility());
        // Switched back before the next step; left on, the remaining requests in this test would
        // fail as well.
        StubServer.down = false;

        // An unused number, so both the phone and the email made from it come back available.
        String phone = fresh();
        mobile.setText(phone);
        mobile.requestFocus();
        email.requestFocus();
        waitFor(() -> mark(first, R.id.valid_phone) == R.drawable.available_img);
        email.setText("u" + phone + "@example.com");
        // Leaving the email field for the password starts the email check.
        first.findViewById(R.id.password).requestFocus();
        waitFor(() -> mark(first, R.id.valid_mail) == R.drawable.available_img);

        ((EditText) first.findViewById(R.id.password)).setText("secret1");
        // With all three fields valid, Next signs up and opens the second screen with the phone as
        // an extra; the server has issued a code for that number and the stored phone_verified is
        // "No".
        first.findViewById(R.id.next_layout).performClick();
        RegisterSecondScreen second = next(first, RegisterSecondScreen.class);
        assertEquals(phone, second.getIntent().getStringExtra("phone_no"));
        assertEquals("No", PreferenceStorage.getPhoneVerified(ctx));
        assertNotNull(StubServer.lastCode(phone));
    }

    @Test
    public void verifyPhoneAfterResendOpensTheLastStep() throws Exception {
        String phone = fresh();
        // Signs up first so the verification screen has a user and a pending code for this phone.
        JSONObject user = emailSignUp(phone);
        RegisterSecondScreen second = Robolectric.buildActivity(RegisterSecondScreen.class,
                new Intent(ctx, RegisterSecondScreen.class).putExtra("phone_no", phone)).setup().get();
        // Next with an empty code field only toasts; no request is made.
        second.findViewById(R.id.next_layout).performClick();
        assertEquals("Please enter verification code", ShadowToast.getTextOfLatestToast());

        // The test waits for the sent toast before reading lastCode, so the code typed is the one
        // from this resend.
        second.findViewById(R.id.resend_verification).performClick();
        waitFor(() -> ctx.getString(R.string.we_sent_verification_code).equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) second.findViewById(R.id.verification_code)).setText(StubServer.lastCode(phone));
        second.findViewById(R.id.next_layout).performClick();
        // A correct code opens RegisterThirdScreen, and the server's profile must now read
        // phone_verified "Yes".
        waitFor(() -> started(second) != null);
        assertEquals(RegisterThirdScreen.class.getName(), started(second).getComponent().getClassName());
        assertEquals("Yes", profile(user).getString("phone_verified"));
    }

    @Test
    public void failedCodesOfferToCorrectTheNumberFromTheFourthOn() throws Exception {
        String phone = fresh();
        JSONObject user = emailSignUp(phone);
        RegisterSecondScreen second = Robolectric.buildActivity(RegisterSecondScreen.class,
                new Intent(ctx, RegisterSecondScreen.class).putExtra("phone_no", phone)).setup().get();
        // The same wrong code is kept for all four attempts.
        EditText code = (EditText) second.findViewById(R.id.verification_code);
        code.setText("0000"); // codes are 1000-9999
        // The count is raised after the dialog shows: failures one to three show the plain message.
        for (int failure = 1; failure <= 3; failure++) {
            // Counted per attempt so each round waits for its own dialog.
            int dialogs = ShadowDialog.getShownDialogs().size();
            second.findViewById(R.id.next_layout).performClick();
            Dialog dialog = dialogAfter(dialogs);
            assertEquals(ctx.getString(R.string.invalid_verification_code), text(dialog.findViewById(R.id.error_msg)));
            assertEquals(View.GONE, dialog.findViewById(R.id.reenter_phone).getVisibility());
            // Each error dialog is closed with its negative button before the next attempt.
            dialog.findViewById(R.id.status_change_no).performClick();
        }
        // The fourth failure changes the dialog: the third-attempt text, the number prefilled in
        // reenter_phone, a "Cancel" button, and no cancel by back or outside touch, so only its
        // buttons close it.
        int dialogs = ShadowDialog.getShownDialogs().size();
        second.findViewById(R.id.next_layout).performClick();
        Dialog dialog = dialogAfter(dialogs);
        assertEquals(ctx.getString(R.string.invalid_verification_code_3rdattempt), text(dialog.findViewById(R.id.error_msg)));
        assertEquals(phone, text(dialog.findViewById(R.id.reenter_phone)));
        assertEquals("Cancel", text(dialog.findViewById(R.id.status_change_no)));
        assertFalse(shadowOf(dialog).isCancelable());

        // status_update sends the corrected number; the test waits until a code exists for it and
        // the sent toast shows, then expects the profile to hold the new number and its code to
        // verify.
        String corrected = fresh();
        ((EditText) dialog.findViewById(R.id.reenter_phone)).setText(corrected);
        dialog.findViewById(R.id.status_update).performClick();
        waitFor(() -> StubServer.lastCode(corrected) != null);
        waitFor(() -> ctx.getString(R.string.we_sent_verification_code).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(corrected, profile(user).getString("phone_nos"));
        code.setText(StubServer.lastCode(corrected));
        second.findViewById(R.id.next_layout).performClick();
        waitFor(() -> started(second) != null);
        assertEquals(RegisterThirdScreen.class.getName(), started(second).getComponent().getClassName());
    }

    @Test
    public void finishSignUpWithAReferralCodeCreditsTheReferrerOrWithoutOne() throws Exception {
        // The referrer whose code is used; its balance is read before and after to see the credit.
        JSONObject referrer = signedInUser(ctx);
        JSONObject ask = new JSONObject().put("service", "getreferralcode").put("user_id", referrer.getString("user_id"))
                .put("access_token", referrer.getString("access_token"));
        // before holds referral_code, rupee_balance and referral_price, from which the expected
        // balance is worked out.
        JSONObject before = post(ask);
        // Signs in a second user, so the third screen runs as the one being referred.
        signedInUser(ctx);
        // Set to "No" so the later "yes" shows the third screen stored it itself.
        PreferenceStorage.setPhoneVerified("No", ctx);
        RegisterThirdScreen third = Robolectric.buildActivity(RegisterThirdScreen.class).setup().get();
        // Answering yes reveals the referral code field.
        third.findViewById(R.id.yes).performClick();
        EditText referral = (EditText) third.findViewById(R.id.referral_code);
        assertEquals(View.VISIBLE, referral.getVisibility());
        // An unknown code gives an error dialog and no move on.
        referral.setText("NOSUCHCODE");
        int dialogs = ShadowDialog.getShownDialogs().size();
        third.findViewById(R.id.done).performClick();
        assertEquals("Invalid referral code.", text(dialogAfter(dialogs).findViewById(R.id.error_msg)));

        // A valid code leads Home and credits the referrer: e.g. a balance of 50 and a
        // referral_price of 25 must read 75 afterwards.
        referral.setText(before.getString("referral_code"));
        third.findViewById(R.id.done).performClick();
        waitFor(() -> started(third) != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(third).getNextStartedActivity().getComponent().getClassName());
        assertEquals("yes", PreferenceStorage.getPhoneVerified(ctx));
        int credited = before.getInt("rupee_balance") + before.getInt("referral_price");
        assertEquals(credited, post(ask).getInt("rupee_balance"));

        // A third user answers no; done goes straight Home and the referrer's balance stays at the
        // credited amount.
        signedInUser(ctx);
        RegisterThirdScreen without = Robolectric.buildActivity(RegisterThirdScreen.class).setup().get();
        without.findViewById(R.id.no).performClick();
        without.findViewById(R.id.done).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(without).getNextStartedActivity().getComponent().getClassName());
        assertEquals(credited, post(ask).getInt("rupee_balance"));
    }

    @Test
    public void socialSignUpChecksEmailAndPhoneThenUpdatesTheProfile() throws Exception {
        // An existing user whose email and phone are entered to get the "already exists" answers.
        JSONObject taken = signedInUser(ctx);
        // The fresh number makes the address unused, and the social id is built from it for the
        // same reason.
        String mail = "fb" + fresh() + "@example.com";
        JSONObject user = post(new JSONObject().put("service", "socialmediasignup").put("email_id", mail)
                .put("first_name", "Asha").put("social_media_type", "Facebook").put("social_media_id", "fb-" + mail));
        // The returned session is stored as the social sign-in would, so RegisterViaSocialMedia
        // acts for this user.
        PreferenceStorage.setUserID(user.getString("user_id"), ctx);
        PreferenceStorage.setAccessToken(user.getString("access_token"), ctx);
        PreferenceStorage.setPhoneVerified(user.getString("phone_verified"), ctx);
        // The email extra prefills the email field.
        RegisterViaSocialMedia screen = Robolectric.buildActivity(RegisterViaSocialMedia.class,
                new Intent(ctx, RegisterViaSocialMedia.class).putExtra("email", mail)).setup().get();
        EditText email = (EditText) screen.findViewById(R.id.email);
        EditText phone = (EditText) screen.findViewById(R.id.phone);
        assertEquals(mail, email.getText().toString());
        // Done with the phone empty only toasts enter_phone.
        screen.findViewById(R.id.done).performClick();
        assertEquals(ctx.getString(R.string.enter_phone), ShadowToast.getTextOfLatestToast());

        // The email check runs on leaving the email field; its messages differ from the first
        // screen's.
        int dialogs = ShadowDialog.getShownDialogs().size();
        email.setText(taken.getString("email_id"));
        email.requestFocus();
        phone.requestFocus();
        waitFor(() -> mark(screen, R.id.valid_mail) == R.drawable.not_available_img);
        assertEquals("Email already exists.Please use different email.", text(dialogAfter(dialogs).findViewById(R.id.error_msg)));
        // Prefixing "other" gives an address no user has.
        email.setText("other" + mail);
        email.requestFocus();
        phone.requestFocus();
        waitFor(() -> mark(screen, R.id.valid_mail) == R.drawable.available_img);

        // Here the phone check runs when done is clicked, not on a focus change.
        dialogs = ShadowDialog.getShownDialogs().size();
        phone.setText(taken.getString("phone_nos"));
        screen.findViewById(R.id.done).performClick();
        waitFor(() -> mark(screen, R.id.valid_phone) == R.drawable.not_available_img);
        assertEquals("Phone number already exists.Please use different number.", text(dialogAfter(dialogs).findViewById(R.id.error_msg)));

        // With an unused number done opens the second screen, the mark shows available, a code is
        // issued, and the profile holds the new number, the new email and phone_verified "No".
        String number = fresh();
        phone.setText(number);
        screen.findViewById(R.id.done).performClick();
        RegisterSecondScreen second = next(screen, RegisterSecondScreen.class);
        assertEquals(number, second.getIntent().getStringExtra("phone_no"));
        assertEquals(R.drawable.available_img, mark(screen, R.id.valid_phone));
        assertNotNull(StubServer.lastCode(number));
        assertEquals(number, profile(user).getString("phone_nos"));
        assertEquals("No", profile(user).getString("phone_verified"));
        assertEquals("other" + mail, profile(user).getString("email_id"));
    }
}
