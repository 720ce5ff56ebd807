/*
 * The app's start, beside the stand-in for the company backend, S3 and the socket API, which can't be had
 * here. It starts that stand-in (Backend) on free ports, points the app at it through the system properties
 * ambassador.base_url, ambassador.socket_url and ambassador.s3_endpoint, and opens the launcher activity of
 * the manifest under Robolectric (the host). It saves a screenshot of the first screen as
 * target/screenshots/start.png. It supplies no screen, layout or class of the app.
 */
package com.draleren.ambassador.backend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.squareup.picasso.PicassoProvider;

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
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public final class Start {

    private Start() {
    }

    public static void main(String[] args) throws Exception {
        Backend backend = new Backend();
        backend.start(0, 0);
        backend.setSystemProperties();
        System.out.println("Backend stand-in: " + backend.getBaseUrl() + " , " + backend.getSocketUrl());
        Result result;
        try {
            result = JUnitCore.runClasses(Launch.class);
        } finally {
            backend.stop();
        }
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTestHeader());
            System.err.println(failure.getTrace());
        }
        System.out.println(result.wasSuccessful() ? "Start passed" : "Start failed");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Opens the manifest's launcher activity as a device would and saves what it shows. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Launch {

        @Test
        public void launcherActivity() throws Exception {
            // A device creates the manifest's providers; Robolectric does not.
            Robolectric.setupContentProvider(PicassoProvider.class);
            Context context = RuntimeEnvironment.getApplication();
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(context.getPackageName());
            ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
            assertNotNull("The manifest names no launcher activity", info);
            String name = info.activityInfo.name;
            intent.setClassName(context, name);
            Class<? extends Activity> type = Class.forName(name, true, Launch.class.getClassLoader()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();

            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            looper.idle();
            // Answers from worker threads (HTTP, images) are posted to the main looper; give them a moment.
            for (int i = 0; i < 30; i++) {
                looper.idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            }

            View root = activity.getWindow().getDecorView();
            assertTrue("The launcher activity has no laid-out window", root.getWidth() > 0 && root.getHeight() > 0);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File(System.getProperty("ambassador.screenshot_dir", "target/screenshots"));
            assertTrue("Cannot create " + dir, dir.isDirectory() || dir.mkdirs());
            File file = new File(dir, "start.png");
            try (OutputStream out = new FileOutputStream(file)) {
                assertTrue("PNG encoding failed", bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
            }
            System.out.println("Screenshot of " + name + ": " + file.getAbsolutePath());

            Set<Integer> colours = new HashSet<>();
            for (int y = 0; y < bitmap.getHeight(); y += 3)
                for (int x = 0; x < bitmap.getWidth(); x += 3)
                    colours.add(bitmap.getPixel(x, y));
            assertTrue("The first screen is blank (" + colours.size() + " colours)", colours.size() > 10);
        }
    }
}
