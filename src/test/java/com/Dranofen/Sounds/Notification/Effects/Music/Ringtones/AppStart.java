/*
 * Fills ShadowTrackList.extraTracks from the "tracks" property before any activity is built. The
 * launch and then each step run the same cycle: act, settle the host, print its description of the
 * current activity. Lifecycle words are handled here, and every other step word goes to
 * host.perform. The last activity's decor view is drawn into a bitmap of its own size.
 */
package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start under Robolectric, standing for an Android device: asks the package manager
 * for the launch intent, starts that activity, prints the screen and writes target/screen.png.
 * The system property "steps" plays a user, steps separated by ';' (see README). Run by the
 * README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowTrackList.class)
public class AppStart {

    private Host host;

    @Test
    public void start() throws Exception {
        host = new Host();
        // Each non-blank entry splits on '|' into at most four strings, so "x|A|Desc|audio" gives
        // four.
        for (String track : System.getProperty("tracks", "").split(";")) {
            if (!track.trim().isEmpty()) {
                ShadowTrackList.extraTracks.add(track.trim().split("\\|", 4));
            }
        }
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Class<? extends Activity> screen =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, launch).setup();
        host.settle();
        System.out.print(host.describe(controller.get()));

        for (String step : System.getProperty("steps", "").split(";")) {
            // A step splits into at most three words, so the third word may contain spaces. An
            // empty step, such as the one after a trailing ';', leaves words[0] empty and is
            // skipped.
            String[] words = step.trim().split(" ", 3);
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + step.trim());
            // "restart" destroys the activity and then builds a new one below. "close" only
            // destroys and "open" only builds, so "close;open" does a restart in two steps with a
            // printout between them.
            if (words[0].equals("restart") || words[0].equals("close")) {
                controller.pause().stop().destroy();
            }
            if (words[0].equals("rotate")) {
                controller.recreate();
            } else if (words[0].equals("restart") || words[0].equals("open")) {
                controller = Robolectric.buildActivity(screen, launch).setup();
            } else if (!words[0].equals("close")) {
                host.perform(controller.get(), words);
            }
            host.settle();
            System.out.print(host.describe(controller.get()));
        }

        // createBitmap rejects a width or height of 0, so the final activity's view must already
        // be laid out.
        View root = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }
}
