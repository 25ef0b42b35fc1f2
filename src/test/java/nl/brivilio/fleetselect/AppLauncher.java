/*
 * Walks the app screen by screen inside a Robolectric test. A local FleetStubServer runs on 8443
 * for the whole walk. The walk starts from the package's launcher intent, builds each named
 * activity, and lets settle run its looper until it hands back the next intent or null, which ends
 * the walk. Each screen then goes to capture, which names it from the running shot counter.
 * Capture passes the window's view, and any dialog still showing, to write, which saves a bitmap
 * and the texts collected by writeTexts.
 */
package nl.brivilio.fleetselect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import fleetstub.FleetStubServer;

/**
 * Starts the app as Android would, against the stand-in server on this machine (port 8443, the
 * app's default base address): the application from the manifest, then the launcher activity and
 * each activity it starts. Writes a PNG and the visible texts of every screen it reaches to
 * target/screens. Run with: mvn -B -ntp test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppLauncher {

    private final File out = new File("target/screens");
    /**
     * Raised before use, so the first screen is numbered 01; the two-digit pad keeps the files in
     * order when sorted by name, up to 99 screens.
     */
    private int shot = 0;

    @Test
    public void launch() throws Exception {
        FleetStubServer server = FleetStubServer.start(8443);
        out.mkdirs();
        try {
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // Ends when settle finds no next activity within its time limit, or only one without a
            // component.
            while (intent != null) {
                // setup() carries the activity through create, start and resume. asSubclass throws
                // if the started class is not an Activity.
                Activity activity = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                intent = settle(activity);
                // Captured after settle so the screen shows what arrived from the server in those
                // seconds; it is the screen that started the next one, not the next one.
                capture(activity);
            }
        } finally {
            // In finally so the port is released even when building or drawing a screen throws.
            server.stop();
        }
    }

    // Runs the main looper until the screen starts another activity, shows a dialog or 5 s pass.
    private Intent settle(Activity activity) throws InterruptedException {
        // A wall-clock limit: with 50 ms sleeps this is at most about a hundred rounds of running
        // the looper.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // Runs the tasks posted to the main thread, including results that background calls
            // posted while the test slept.
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                // An implicit intent has no component, so Class.forName could not resolve it;
                // returning null stops the walk there instead.
                return next.getComponent() != null ? next : null;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private void capture(Activity activity) throws Exception {
        // For example, the third screen, a MainActivity, becomes "03-MainActivity".
        String name = String.format("%02d-%s", ++shot, activity.getClass().getSimpleName());
        write(activity.getWindow().getDecorView(), name);
        // The latest dialog may belong to an earlier screen, so it is written only while still
        // showing; older dialogs are never captured.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            write(dialog.getWindow().getDecorView(), name + "-dialog");
        }
    }

    private void write(View root, String name) throws Exception {
        // A view that was never laid out measures 0, and a bitmap cannot be empty, so each side is
        // at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(out, name + ".png"))) {
            // PNG is lossless, so the quality argument has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        try (PrintWriter texts = new PrintWriter(new File(out, name + ".txt"), "UTF-8")) {
            writeTexts(root, texts);
        }
        System.out.println("screen " + name + " written to " + out);
    }

    private static void writeTexts(View view, PrintWriter texts) {
        // A hidden or gone view drops its whole subtree, even children that are themselves marked
        // visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too and are listed. Empty texts are skipped; texts
        // come depth first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                writeTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
