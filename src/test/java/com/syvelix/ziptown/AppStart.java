/*
 * launch builds SplashScreenActivity through setup and walks its decor view to print each visible
 * text. It then draws the decor into a bitmap and writes it as a PNG. NATIVE graphics mode makes
 * the drawing produce real pixels. launch is static and returns the activity so other tests in the
 * package can start from the same screen.
 */
package com.syvelix.ziptown;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start (README: mvn -B test -Dtest=AppStart): the launcher under Robolectric against
 * the stub server on loopback; prints the texts its first screen shows and saves a screenshot in
 * target/screenshots/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        launch();
    }

    static SplashScreenActivity launch() throws Exception {
        // The port comes from StubServer.start(0), so it differs per run and is printed here.
        System.out.println("Stub server: " + API);
        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        for (String text : texts(decor, new ArrayList<String>())) {
            System.out.println("Screen shows: " + text);
        }
        // Sized from the decor's laid-out width and height, which setup() has already measured.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/launcher.png");
        // Creates target/screenshots under the working directory on the first run.
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
        return activity;
    }

    /** The texts of the visible TextViews (buttons included) under view. */
    static List<String> texts(View view, List<String> into) {
        // Only each view's own visibility is checked, so children of a hidden group are still
        // visited and their visible texts are listed; Buttons count because they extend TextView.
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            into.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child order, so texts come out in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }
}
