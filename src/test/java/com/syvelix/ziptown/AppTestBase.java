package com.syvelix.ziptown;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import com.syvelix.ziptown.utils.PreferenceStorage;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Starts the stub server (once per Robolectric sandbox, before the app's Constants reads its
 * settings) and points the app's settings at it.
 */
public abstract class AppTestBase {
    protected static final int PORT = StubServer.start(0);
    protected static final String API = "http://127.0.0.1:" + PORT + "/APIB";

    static {
        System.setProperty("ziptown.api.url", API);
        System.setProperty("ziptown.google.url", "http://127.0.0.1:" + PORT);
    }

    private static final AtomicInteger USERS = new AtomicInteger();
    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    /**
     * Signs up a new customer with a verified phone on the stub server and keeps the session in
     * PreferenceStorage as a sign-in does. The answer holds user_id, access_token, email_id, phone_nos.
     */
    protected static JSONObject signedInUser(Context context) throws Exception {
        int n = USERS.incrementAndGet();
        String phone = String.format("98%08d", n);
        JSONObject user = post(new JSONObject().put("service", "emailsignup").put("email_id", "user" + n + "@example.com")
                .put("phone_nos", phone).put("password", Base64.encodeToString("secret1".getBytes("UTF-8"), Base64.DEFAULT)));
        post(new JSONObject().put("service", "phoneverification").put("user_id", user.getString("user_id"))
                .put("access_token", user.getString("access_token")).put("verification_code", StubServer.lastCode(phone)));
        PreferenceStorage.setUserID(user.getString("user_id"), context);
        PreferenceStorage.setAccessToken(user.getString("access_token"), context);
        PreferenceStorage.setPhoneVerified("Yes", context);
        PreferenceStorage.setUserEmail(user.getString("email_id"), context);
        PreferenceStorage.setUserPhone(phone, context);
        return user;
    }

    /** Runs the main looper until cond holds; the AsyncTasks work on real threads meanwhile. */
    protected static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The activity that from started last, or null. */
    protected static Intent started(Activity from) {
        return shadowOf(from).peekNextStartedActivity();
    }

    /** Waits until from starts cls (passing over other intents), then starts that activity with its intent. */
    protected static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        });
        return start(cls, found[0]);
    }

    /** Starts cls with intent (null: the launch intent); closeOpenedScreens ends it after the test. */
    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        OPENED.add(controller);
        return controller.get();
    }

    /** The text of the TextView id in a Dialog or an Activity. */
    protected static String text(Object from, int id) {
        return from instanceof Dialog ? ((TextView) ((Dialog) from).findViewById(id)).getText().toString()
                : ((TextView) ((Activity) from).findViewById(id)).getText().toString();
    }

    /** The message of the latest error dialog (error_dialogue). */
    protected static String dialogText() {
        return text(ShadowDialog.getLatestDialog(), R.id.error_msg);
    }

    /**
     * Waits for the test's AsyncTasks and their replies to finish, then ends the screens
     * start() opened and the tracking timer, so no task or timer of theirs posts into later tests;
     * the server is up again.
     */
    @After
    public void closeOpenedScreens() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        try {
            waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
        } finally {
            for (ActivityController<?> controller : OPENED) controller.pause().stop().destroy();
            OPENED.clear();
            if (NewRequestFragment.timer != null) NewRequestFragment.timer.cancel();
            StubServer.down = false;
        }
    }

    /** Posts {"data": data} to the stub server, as the driver's app or a second device would. */
    protected static JSONObject post(JSONObject data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(API).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(new JSONObject().put("data", data).toString().getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(s.next()).getJSONObject("data");
        }
    }
}
