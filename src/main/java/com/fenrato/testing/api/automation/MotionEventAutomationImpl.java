/*
 * Replays touches on the calling thread. For each touch it sleeps that touch's duration, then
 * builds a MotionEvent whose pointer positions are fractions scaled to the default display's
 * pixels. It dispatches the event to the control's activity on the UI thread and waits for it
 * before the next touch. If the replay runs on the main thread, the sleeps stall the UI.
 */
package com.fenrato.testing.api.automation;

import android.app.Activity;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.ThreadUtils;

import org.json.JSONArray;
import org.json.JSONObject;

class MotionEventAutomationImpl implements MotionEventAutomation {
    private final ThreadUtils mThreadUtils;

    MotionEventAutomationImpl(DependencyProvider dependencyProvider) {
        mThreadUtils = dependencyProvider.getSingleton(ThreadUtils.class);
    }

    @Override
    public void replayTouches(View control, JSONArray touches) {
        // The control's context must be the Activity itself; any other context makes this cast
        // throw ClassCastException.
        final Activity activity = (Activity) control.getContext();
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // One down time for the whole sequence, taken before the first pause.
        long downTime = SystemClock.uptimeMillis();

        for (int i = 0; i < touches.length(); i++) {
            JSONObject touch = touches.optJSONObject(i);
            // A missing duration gives 0, which means no pause.
            long duration = touch.optLong("duration");
            try {
                mThreadUtils.sleep((int) duration);
            } catch (InterruptedException ex) {
                // An interrupt ends the replay, drops the remaining touches and keeps the
                // interrupt flag set.
                Thread.currentThread().interrupt();
                return;
            }

            // A touch without a "pointers" array gives null here, so the next line throws
            // NullPointerException.
            JSONArray pointers = touch.optJSONArray("pointers");
            MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers.length()];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers.length()];
            for (int p = 0; p < pointers.length(); p++) {
                JSONObject pointer = pointers.optJSONObject(p);
                properties[p] = new MotionEvent.PointerProperties();
                // Pointer ids are array positions, so a finger keeps its id across touches only if
                // it keeps its index.
                properties[p].id = p;
                properties[p].toolType = MotionEvent.TOOL_TYPE_FINGER;
                coords[p] = new MotionEvent.PointerCoords();
                // Example: x 0.5 on a 1080-pixel-wide display gives 540.0.
                coords[p].x = (float) (pointer.optDouble("x") * metrics.widthPixels);
                coords[p].y = (float) (pointer.optDouble("y") * metrics.heightPixels);
                coords[p].pressure = 1.0f;
                coords[p].size = 1.0f;
            }

            // A missing action gives 0, which is ACTION_DOWN; the event time is the moment of
            // dispatch.
            final MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), touch.optInt("action"),
                    pointers.length(), properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
            mThreadUtils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    activity.dispatchTouchEvent(event);
                    // The event is recycled right after dispatch; because runOnUIThread waits, the
                    // loop never builds the next event before this one is used.
                    event.recycle();
                }
            });
        }
    }
}
