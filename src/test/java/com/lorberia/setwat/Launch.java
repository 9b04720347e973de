/*
 * Builds MainActivity from either a launcher intent or a share intent, chosen by the link system
 * property. It lets background downloads and the main looper run for about ten seconds, then draws
 * the window's decor view into an ARGB bitmap and writes it as a PNG under target. NATIVE graphics
 * mode makes that drawing produce real pixels.
 */
package com.lorberia.setwat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: the host launches MainActivity as a phone's launcher does, or, with
 * -Dlink=<a link>, as a share of that text into the app. What the screen then shows is written to
 * target/screen.png. Run it with mvn -q test -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        // The empty default picks the launcher intent; any other value is shared as plain text.
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        // The thumbnail downloads run on background threads: give them ten seconds at most.
        for (int i = 0; i < 100; i++) {
            // Sleeping gives the download threads time to work; idle then runs whatever they
            // posted to the main looper.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        View screen = activity.getWindow().getDecorView();
        // createBitmap throws if the decor view has zero width or height, so the view must have
        // been laid out by setup.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality value of 100 has no effect for PNG, which is lossless.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getAbsolutePath());
    }
}
