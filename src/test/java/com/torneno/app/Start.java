/*
 * Launches the launcher activity that the manifest names under Robolectric, with native graphics
 * on a 360x720 dp xhdpi screen, draws its window into target/start.png and prints every visible
 * text. main runs the one test through JUnitCore, prints each failure's trace and exits with 0 on
 * success or 1 otherwise.
 */
package com.torneno.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app in its host, Robolectric (not a test): the manifest's launcher activity with the
 * real App, its window saved as target/start.png and the texts on screen printed.
 * Run: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class Start {

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Start.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The launch intent is resolved from the manifest and its class is loaded by name, so
        // Start holds no reference to any particular activity.
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // visible() attaches and lays out the window, so the decor view has a real size; a width
        // or height of 0 would make createBitmap throw.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().visible().get();
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory, so the target folder must exist there or
        // FileOutputStream fails.
        File png = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so Android ignores the quality value of 100.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(ctx.getClass().getSimpleName() + " started " + cls.getSimpleName()
                + "; window saved as " + png.getPath() + "; texts on screen:");
        // Views.texts yields only visible TextViews in tree order, buttons and edit fields
        // included.
        for (TextView t : Views.texts(root)) System.out.println("  " + t.getText());
    }
}
