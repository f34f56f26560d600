/*
 * Builds the launcher with Robolectric, opens the first intent it starts as the next screen, then
 * sleeps and drains so queued loading can finish before the view tree is read and drawn. The
 * window is measured and laid out at the configured screen size, drawn into a bitmap and saved as
 * PNG, while shown texts are printed recursively.
 */
package com.allalin.twixlreader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allalin.twixlreader.controllers.TWXLaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start (not a test): runs the launcher against the platform stand-in on this machine, prints
 * what the first screen shows and writes its screenshot to target/screenshot.png. Run it with
 * start.sh, which starts the stand-in first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TWXStart {

    @Test
    public void start() throws Exception {
        Activity launcher = Robolectric.buildActivity(TWXLaunchActivity.class).setup().get();
        Intent first = TestSupport.nextStarted(launcher);
        if (first == null) {
            throw new IllegalStateException("The launcher opened no screen; is the platform stand-in running?");
        }
        Activity screen = TestSupport.open(first);
        // 15 rounds of a 200 ms sleep plus a drain: at least 3 s of waiting, longer when a drain
        // has to wait for the queue.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(200);
            TestSupport.drain();
        }

        System.out.println("Screen: " + screen.getClass().getSimpleName());
        System.out.println("Title:  " + ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        View content = screen.findViewById(R.id.content_frame);
        printTexts(content);

        View root = screen.getWindow().getDecorView();
        // The qualifiers set 360 x 640 dp at xhdpi, two pixels per dp, so the bitmap is 720 x
        // 1280.
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        // Exact measure specs and a layout at the screen size give every view its size; an
        // unmeasured decor view has no size to draw into.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes this draw real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        // A relative path, so the file is written under target in the working directory, which
        // must already exist.
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static void printTexts(View view) {
        // Only shown, non-empty TextViews print; a ViewGroup is searched child by child, and any
        // other view is skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  - " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
