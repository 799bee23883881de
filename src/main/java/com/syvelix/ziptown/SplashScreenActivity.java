package com.syvelix.ziptown;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.syvelix.ziptown.utils.PreferenceStorage;

/**
 * The launcher: a signed-out user chooses Sign In or Register, a signed-in user is routed by the
 * status of his latest request.
 */
public class SplashScreenActivity extends Activity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!PreferenceStorage.getUserId(this).equals("") && !PreferenceStorage.getAccessToken(this).equals("") && PreferenceStorage.getPhoneVerified(this).equalsIgnoreCase("yes")) {
            getUserStatus(this);
            finish();
            return;
        }
        setContentView(R.layout.splash_screen);
        Button signIn = (Button) findViewById(R.id.splash_sign_in);
        Button register = (Button) findViewById(R.id.splash_register);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(SplashScreenActivity.this, SignInActivity.class));
            }
        });
        register.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(SplashScreenActivity.this, RegisterFirstScreen.class));
            }
        });
    }

    /**
     * Asks userrequeststatus and opens the screen the answer calls for, through SignInActivity's
     * own chain (the "user_status" extra makes it send the request at once).
     */
    public static void getUserStatus(Context context) {
        Intent intent = new Intent(context, SignInActivity.class);
        intent.putExtra("user_status", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
