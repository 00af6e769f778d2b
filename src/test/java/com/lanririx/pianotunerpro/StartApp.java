/*
 * Runs the app the way its launcher would under Robolectric, then dumps each screen to standard
 * output and to PNG files. The start method builds MainActivity from the package's launch intent.
 * If MainActivity starts another activity, the test treats it as the privacy statement: it shows
 * that screen, accepts it, and brings MainActivity back. The show method drains the main looper,
 * prints the visible texts through print's recursive walk, and draws the decor view into a bitmap
 * saved as a PNG.
 */
package com.lanririx.pianotunerpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start command (README "Start"): launches the app as its launcher does, prints each screen's texts, saves screenshots. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Robolectric records activities started by MainActivity instead of running them; a
        // non-null intent here means the launch was redirected, and this call consumes the
        // recorded intent.
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        if (next != null) {
            // MainActivity is paused and stopped, as it would be while another activity covers it,
            // so that restart().resume() can later return it to the foreground in the right
            // lifecycle order.
            main.pause().stop();
            ActivityController<PrivacyStatementActivity> privacy =
                    Robolectric.buildActivity(PrivacyStatementActivity.class, next).setup();
            show(privacy.get(), "privacy");
            AppTestSupport.byText(privacy.get(), R.string.privacy_accept).performClick();
            privacy.pause().stop().destroy();
            // After the privacy screen is destroyed, restarting and resuming MainActivity
            // simulates coming back to it, so the screen printed afterwards is the one reached
            // after accepting.
            main.restart().resume();
        }
        show(main.get(), "main");
    }

    private static void show(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Idling the main looper runs pending posts and layout passes, so the texts and sizes read
        // below are current.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getClass().getSimpleName());
        print(decor);
        // The screenshot folder comes from the build.dir system property, falling back to
        // "target"; mkdirs does nothing if the folder already exists.
        File dir = new File(System.getProperty("build.dir", "target"), "screenshots");
        dir.mkdirs();
        // Bitmap.createBitmap requires a positive width and height, so the decor view must already
        // be laid out when this runs.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }

    private static void print(View v) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped entirely.
        if (!v.isShown())
            return;
        // Button extends TextView, so buttons take this branch and are printed in brackets; empty
        // texts print nothing. ImageButton is not a TextView, so it falls through to the next
        // branch, which prints its content description and alpha.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println((v instanceof Button ? "[" + ((TextView) v).getText() + "]" : ((TextView) v).getText()));
        else if (v instanceof ImageButton)
            System.out.println("[(" + v.getContentDescription() + ") alpha " + v.getAlpha() + "]");
        // The instanceof test sits in the loop condition, so a plain view runs zero iterations and
        // only a ViewGroup recurses into its children.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            print(((ViewGroup) v).getChildAt(i));
    }
}
