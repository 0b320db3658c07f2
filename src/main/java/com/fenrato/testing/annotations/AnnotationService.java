package com.fenrato.testing.annotations;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.api.ActivityWatcher;

/**
 * Draws highlights and touch marks on the current activity's window. The marks live in the decor
 * view's overlay, so they are not part of the view tree that element export and the recorder see.
 * Every method may be called from any thread; the drawing happens on the UI thread.
 */
public class AnnotationService {
    private static final int HIGHLIGHT_COLOR = Color.RED;
    /**
     * Alpha 160 of 255, so the app shows through the marks.
     */
    private static final int TOUCH_COLOR = Color.argb(160, 0, 120, 255);
    /**
     * In pixels; each mark is a 40x40 circle.
     */
    private static final int TOUCH_RADIUS = 20;

    private final DependencyProvider mDependencyProvider;
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    /**
     * Read and written only on the UI thread. It is null while no layer shows.
     */
    private View mLayer;

    public AnnotationService(DependencyProvider dependencyProvider) {
        mDependencyProvider = dependencyProvider;
    }

    /**
     * Outlines a rectangle given in screen coordinates.
     */
    public void highlightRect(final RectF rect) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // showLayer clears earlier marks, so only the latest highlight shows.
                View layer = showLayer();
                if (layer != null) {
                    int[] origin = new int[2];
                    // Converts screen to layer coordinates. A rect (100, 300, 200, 400) on a layer
                    // at (0, 72) gives bounds (100, 228, 200, 328); the casts drop fractions.
                    layer.getLocationOnScreen(origin);
                    GradientDrawable outline = new GradientDrawable();
                    outline.setStroke(4, HIGHLIGHT_COLOR);
                    outline.setBounds(new Rect((int) rect.left - origin[0], (int) rect.top - origin[1],
                            (int) rect.right - origin[0], (int) rect.bottom - origin[1]));
                    layer.getOverlay().add(outline);
                }
            }
        });
    }

    /**
     * Marks each pointer of a touch event, given in window coordinates.
     */
    public void highlightMotionEvent(MotionEvent motionEvent) {
        // The coordinates are copied now, so the posted runnable does not depend on the event
        // after this returns.
        final float[] points = new float[motionEvent.getPointerCount() * 2];
        for (int i = 0; i < motionEvent.getPointerCount(); i++) {
            points[2 * i] = motionEvent.getX(i);
            points[2 * i + 1] = motionEvent.getY(i);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The current layer is reused so the marks of one gesture add up. A fresh layer is
                // taken only when there is none.
                View layer = mLayer != null ? mLayer : showLayer();
                if (layer != null) {
                    for (int i = 0; i < points.length; i += 2) {
                        GradientDrawable mark = new GradientDrawable();
                        mark.setShape(GradientDrawable.OVAL);
                        mark.setColor(TOUCH_COLOR);
                        // A point at (150, 200) gives the bounds (130, 180, 170, 220).
                        mark.setBounds((int) points[i] - TOUCH_RADIUS, (int) points[i + 1] - TOUCH_RADIUS,
                                (int) points[i] + TOUCH_RADIUS, (int) points[i + 1] + TOUCH_RADIUS);
                        layer.getOverlay().add(mark);
                    }
                }
            }
        });
    }

    /**
     * Shows a fresh layer on the current activity for the marks of a gesture.
     */
    public void display() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clears the previous gesture's marks.
                showLayer();
            }
        });
    }

    /**
     * Removes all marks.
     */
    public void clear() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLayer != null) {
                    mLayer.getOverlay().clear();
                    // The next mark or highlight takes a fresh layer.
                    mLayer = null;
                }
            }
        });
    }

    /**
     * Makes the current activity's decor view the layer, with no marks left from before.
     */
    private View showLayer() {
        if (mLayer != null) {
            // The old layer is cleared even if the activity changed, so no marks stay on a window
            // left behind.
            mLayer.getOverlay().clear();
        }
        Activity activity = mDependencyProvider.getSingleton(ActivityWatcher.class).getCurrentActivity();
        // With no resumed activity this is null, and the callers draw nothing.
        mLayer = activity == null ? null : activity.getWindow().getDecorView();
        return mLayer;
    }

    private void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            // Posted without waiting, so these methods may return before anything is drawn.
            mUiHandler.post(runnable);
        }
    }
}
