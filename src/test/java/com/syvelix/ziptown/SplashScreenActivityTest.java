/*
 * Launches the splash screen signed out, checks the sign-in and register labels appear among the
 * view tree's texts, and that register opens RegisterFirstScreen.
 */
package com.syvelix.ziptown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashScreenActivityTest extends AppTestBase {

    @Test
    public void signedOutLauncherShowsSignInAndRegister() throws Exception {
        SplashScreenActivity splash = AppStart.launch();
        // The collected texts serve as the failure message, so a missing label shows what was on
        // screen.
        List<String> texts = AppStart.texts(splash.getWindow().getDecorView(), new ArrayList<String>());
        assertTrue(texts.toString(), texts.contains(splash.getString(R.string.splash_sign_in)));
        assertTrue(texts.toString(), texts.contains(splash.getString(R.string.splash_register)));
        splash.findViewById(R.id.splash_register).performClick();
        assertEquals(RegisterFirstScreen.class.getName(), started(splash).getComponent().getClassName());
    }
}
