/*
 * Launches the real app under Robolectric with the local content server running, then shows what
 * its first screen looks like. The launcher activity is taken from the manifest, taken through its
 * full lifecycle to visible, and its pending main-thread work is run. The window is then laid out
 * at a fixed phone size, drawn into a bitmap that is saved as a PNG, and every visible non-empty
 * TextView's text is printed by walking the view tree.
 */
package com.alsanix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app in Robolectric, its host here. Starts the content server replacement, boots the
 * application from the manifest, opens the LAUNCHER activity as a device would, saves a screenshot to
 * target/start-screen.png and prints the screen's texts. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MYTStart {

    @Before
    public void startServer() throws Exception {
        // The server must be up before the application starts its launch jobs, so it starts in
        // @Before.
        MYTTestServer.start();
    }

    @After
    public void stopServer() {
        MYTTestServer.stop();
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resolves the activity the manifest marks as LAUNCHER; if the package declares none, this
        // is null and the next line throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() runs create, start, postCreate and resume, and visible() attaches the window so
        // the decor view can be measured and drawn.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        // Runs the work the activity posted to the main thread while it was starting, so the
        // screenshot shows the settled screen.
        ShadowLooper.idleMainLooper();

        View decor = activity.getWindow().getDecorView();
        // Robolectric gives the window no real display size, so the decor is measured and laid out
        // at an exact 1080 by 1920 before drawing.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        // With native graphics mode the canvas renders real pixels; without it the bitmap would
        // not hold the drawn screen.
        decor.draw(new Canvas(bitmap));
        // A relative path resolves against the working directory, and FileOutputStream throws if
        // the target folder does not exist.
        File png = new File("target/start-screen.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        System.out.println("Started " + launcher.getName() + "; screenshot: " + png.getAbsolutePath());
        System.out.println("Screen texts:");
        printTexts(decor);
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped with its whole subtree, so text of hidden or gone
        // views is not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text is printed in depth-first, child-index order, the order the views sit in the
        // layout.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
