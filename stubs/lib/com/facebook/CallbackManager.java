// Stand-in for the Facebook SDK's CallbackManager (sign-in service not used): hands a pending local sign-in to the LoginManager callback registered with it.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public final class CallbackManager {
    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private FacebookCallback<LoginResult> loginCallback;

    private CallbackManager() {
    }

    /** The stand-in's own hand-over: LoginManager.registerCallback keeps the callback here. */
    public void setLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return LoginManager.getInstance().finishLogIn(requestCode, loginCallback);
    }
}
