// Stand-in for the Facebook SDK's LoginManager (sign-in service not used): signs in the local account named by the
// system property ziptown.facebook.account ("id,name,email"), or cancels when it is unset. Nothing is shown: the
// login is handed back through the activity's onActivityResult, as the real login screen's result would be.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;

public final class LoginManager {
    private static final int REQUEST_CODE = 4242;
    private static final LoginManager INSTANCE = new LoginManager();

    private Collection<String> pendingPermissions;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.setLoginCallback(callback);
    }

    public void logInWithReadPermissions(final Activity activity, Collection<String> permissions) {
        pendingPermissions = permissions;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    onActivityResult.setAccessible(true);
                    onActivityResult.invoke(activity, REQUEST_CODE, Activity.RESULT_OK, null);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    /** The stand-in's own hand-over from CallbackManager.onActivityResult; true when it was the pending login. */
    public boolean finishLogIn(int requestCode, FacebookCallback<LoginResult> callback) {
        if (requestCode != REQUEST_CODE || pendingPermissions == null) {
            return false;
        }
        Collection<String> permissions = pendingPermissions;
        pendingPermissions = null;
        if (callback == null) {
            return true;
        }
        String account = System.getProperty("ziptown.facebook.account", "");
        if (account.trim().length() == 0) {
            callback.onCancel();
            return true;
        }
        String[] parts = account.split(",", 3);
        String name = parts.length > 1 ? parts[1].trim() : "";
        String email = parts.length > 2 ? parts[2].trim() : null;
        int space = name.indexOf(' ');
        AccessToken token = new AccessToken(parts[0].trim(), name, email);
        AccessToken.setCurrentAccessToken(token);
        Profile.setCurrentProfile(space < 0 ? new Profile(name, "") : new Profile(name.substring(0, space), name.substring(space + 1)));
        callback.onSuccess(new LoginResult(token, new HashSet<String>(permissions)));
        return true;
    }
}
