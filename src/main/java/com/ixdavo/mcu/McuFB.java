/*
 * Screens call flush, then drawBitmap and drawText into a work bitmap, then draw, which copies it
 * into a second bitmap and posts that to the front McuLabel. Every drawing method shares one
 * Canvas and Paint, so they synchronize on the class. start must run before any screen is tracked:
 * it hooks the application's activity lifecycle once, and each resumed McuLabel becomes the front
 * and shows the current frame at once. Frames drawn while no McuLabel is resumed are kept in the
 * shown bitmap and appear on the next resume.
 */
package com.ixdavo.mcu;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Frame buffer of the small monochrome LCD of the MCU models (128 x 64, black on white). The
 * screens clear it (flush), draw their bitmaps and texts, then show it (draw); the frame is shown,
 * scaled up, on the McuLabel screen in front.
 */
public class McuFB {
    public static final int WIDTH = 128;
    public static final int HEIGHT = 64;

    /**
     * The screens draw into sWork; sShown changes only in draw, so a frame that is half drawn is
     * never displayed.
     */
    private static final Bitmap sWork = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    private static final Bitmap sShown = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    private static final Canvas sCanvas = new Canvas(sWork);
    private static final Paint sPaint = new Paint();
    /**
     * Written on the UI thread by the lifecycle callbacks and read by show from any thread.
     */
    private static Activity sFront = null;
    private static boolean sStarted = false;

    /**
     * A second call returns at once, so the lifecycle callbacks are registered only once.
     */
    public static synchronized void start(McuLabel label) {
        if (sStarted) return;
        sStarted = true;
        sWork.eraseColor(Color.WHITE);
        sShown.eraseColor(Color.WHITE);
        label.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                if (activity instanceof McuLabel) {
                    sFront = activity;
                    // A screen that comes to the front shows the last frame at once, before it
                    // draws its own.
                    show();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Cleared only when the paused activity is still the front, so a screen resumed in
                // the meantime is not lost.
                if (sFront == activity) sFront = null;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /** Clears the frame being drawn. */
    public static synchronized void flush() {
        sWork.eraseColor(Color.WHITE);
    }

    public static synchronized void drawBitmap(int x, int y, Bitmap bmp) {
        if (bmp != null) sCanvas.drawBitmap(bmp, x, y, null);
    }

    public static void drawText(int x, int y, String text, Boolean under) {
        text(x, y, text, under, 12);
    }

    /** The second, larger font. */
    public static void drawText2(int x, int y, String text, Boolean under) {
        text(x, y, text, under, 16);
    }

    private static synchronized void text(int x, int y, String text, Boolean under, int size) {
        if (text == null) return;
        sPaint.setColor(Color.BLACK);
        sPaint.setTextSize(size);
        sPaint.setUnderlineText(under != null && under);
        // y is the top of the line, as for bitmaps.
        sCanvas.drawText(text, x, y - sPaint.ascent(), sPaint);
    }

    /** Shows the frame drawn since the last flush. */
    public static synchronized void draw() {
        // Copies the finished frame into the shown bitmap under the class lock, so the work bitmap
        // can be flushed right afterwards.
        new Canvas(sShown).drawBitmap(sWork, 0, 0, null);
        show();
    }

    private static void show() {
        // Read once into a local, because a pause can clear sFront before the posted code runs.
        Activity a = sFront;
        if (a == null) return;
        a.runOnUiThread(() -> {
            ViewGroup content = a.findViewById(android.R.id.content);
            if (content == null) return;
            // The class object is the tag, so each activity gets one ImageView that later frames
            // reuse; it covers the whole content, and FIT_CENTER scales the 128 x 64 frame up at
            // its 2:1 ratio.
            ImageView iv = content.findViewWithTag(McuFB.class);
            if (iv == null) {
                iv = new ImageView(a);
                iv.setTag(McuFB.class);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                iv.setBackgroundColor(Color.WHITE);
                content.addView(iv, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            // The copy is taken under the lock so that a draw on another thread cannot change
            // sShown mid-copy, and the ImageView gets its own bitmap that later frames leave
            // untouched.
            synchronized (McuFB.class) {
                iv.setImageBitmap(sShown.copy(Bitmap.Config.ARGB_8888, false));
            }
        });
    }
}
