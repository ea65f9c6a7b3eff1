/*
 * Renders the launch screen in Robolectric without a device. The test builds MainActivity through
 * create, start and resume, drains the main looper so work posted during start-up has run, prints
 * each visible text by walking the view tree depth first, then draws the decor view into a bitmap
 * and saves it as a PNG. It asserts nothing, so it passes whenever start-up and drawing do not
 * throw.
 */
package com.quavanor.koleksipop;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app in Robolectric, its host here: launches MainActivity, prints the texts on screen
 * and writes target/screen.png. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without this idle, posted work would not have run yet, and the texts and picture could
        // show the screen before it settles.
        shadowOf(Looper.getMainLooper()).idle();
        final View screen = activity.getWindow().getDecorView();
        print(screen);
        // The decor view was laid out by setup, so its width and height follow the Config
        // qualifiers; ARGB_8888 keeps full colour and alpha for the PNG.
        final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, the project root under mvn,
        // where target already exists after compiling.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static void print(View view) {
        // isShown skips text views inside hidden or gone parents, but the walk below still
        // descends into every group.
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
