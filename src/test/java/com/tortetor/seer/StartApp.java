/*
 * Launches the activity that the manifest marks as the launcher and reports what comes up. The
 * server is started and the two URL properties are set in static initialisation, so both are in
 * place before Robolectric creates the application or any activity. The test looks up the launcher
 * class from the package manager instead of naming it, takes it through setup, and drains the main
 * looper. It then walks the visible view tree depth first, reads the next started intent, and
 * draws the decor view onto a white bitmap.
 */
package com.tortetor.seer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.server.ReplacementServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a device would, under Robolectric, outside the test suite (its name matches none of
 * Surefire's default includes, so `mvn test` skips it):
 *   mvn -q test -Dtest=StartApp
 * The replacement server runs on 127.0.0.1 and the app's base-URL settings point at it. Prints the launcher
 * screen's view tree and the next activity it started, and writes target/start-app/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * One server for the class, shared by the static block and the test; stopping it is the last
     * step of start().
     */
    static final ReplacementServer SERVER = ReplacementServer.start(0);

    static {
        // a device's activities have a display: MainActivity reads its rotation from onCreate on
        System.setProperty("robolectric.createActivityContexts", "true");
        // Set before any activity is built, so the app's API lookups see the server's address.
        System.setProperty("seer.api.url", SERVER.url());
        // The referral check gets its own full URL: the server root plus /checkreferral.php.
        System.setProperty("seer.referral.url", SERVER.url() + "/checkreferral.php");
    }

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The component comes from the manifest's launcher entry, and asSubclass throws
        // ClassCastException if that class is not an Activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // The launcher's own intent is passed so the activity sees the extras and action a launch
        // would give it; setup takes it through to resumed, and idling the main looper runs any
        // work it posted.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Started " + cls.getName() + " (app " + app.getClass().getName()
                + ", server " + SERVER.url() + ")");
        View root = activity.getWindow().getDecorView();
        dump(root, "");
        // Read after the looper is idle, so an activity started from posted work is also seen; a
        // null intent or one with no component prints as none.
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("Next activity started: "
                + (next == null || next.getComponent() == null ? "none" : next.getComponent().getClassName()));

        // The bitmap takes the decor view's laid-out size, and createBitmap rejects a zero width
        // or height; native graphics mode is what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Areas that the views leave transparent come out white in the PNG instead of clear.
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        File png = new File("target/start-app/screen.png");
        // Creates target/start-app when it is absent, relative to the working directory.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
        SERVER.stop();
    }

    /**
     * Prints one line per visible view: its class name, its resource entry name when it has one,
     * the quoted text for a TextView, and its laid-out width x height. Indentation grows by two
     * spaces per level, and a view that is not VISIBLE is skipped together with its whole subtree.
     */
    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                // Ids made at runtime have no resource entry and throw NotFoundException, so the
                // catch leaves such views unnamed.
                line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException ignored) {
            }
        }
        if (v instanceof TextView) line.append(" \"").append(((TextView) v).getText()).append('"');
        line.append(" [").append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
