/*
 * Turns a finished two-finger gesture into a zoom step when the finger span changed between the
 * first and last two-pointer touches. The centre comes from the first such touch, the distance
 * from the larger span, and the direction from whether the span grew; the ZoomDescriptor is then
 * reported with the gesture's query and navHash.
 */
package com.fenrato.testingrecorder.translators;

import android.graphics.PointF;
import android.util.Log;

import com.fenrato.testingextension.automation.descriptors.ZoomDescriptor;
import com.fenrato.testingrecorder.gestures.GestureEvent;
import com.fenrato.testingrecorder.gestures.GestureTouch;
import com.fenrato.testingrecorder.gestures.PointerTouch;

/**
 * Records two fingers that moved apart (pinch out) or together (pinch in).
 */
public class ZoomTranslator extends TranslatorBase {
    /** The half distance at which GestureAutomation's pinches start or end. */
    private static final float PINCH_CONSTANT_WIDTH = 40.0f;

    @Override
    public boolean handleGestureFinish(GestureEvent gestureEvent) {
        // A gesture that did not use exactly two pointers is left alone by returning false, and
        // nothing is reported.
        if (gestureEvent.pointerCount != 2) {
            return false;
        }

        GestureTouch first = null;
        GestureTouch last = null;
        // Touches with only one finger down, such as the opening down and closing up, are skipped,
        // so first and last are the earliest and latest two-pointer touches.
        for (GestureTouch touch : gestureEvent.touches) {
            if (touch.pointers.size() == 2) {
                if (first == null) {
                    first = touch;
                }
                last = touch;
            }
        }
        float startSpan = span(first);
        float endSpan = span(last);
        // This is exact float equality, so only identical spans count as no zoom and any change in
        // span records one.
        if (startSpan == endSpan) {
            return false;
        }

        // The centre is sent relative to the control's top left, as TapDescriptor's point is.
        int[] location = new int[2];
        gestureEvent.view.getLocationInWindow(location);
        PointerTouch a = first.pointers.get(0);
        PointerTouch b = first.pointers.get(1);
        PointF center = new PointF((a.x + b.x) / 2 - location[0], (a.y + b.y) / 2 - location[1]);

        Log.i("recorder", "ZoomTranslator span " + startSpan + " -> " + endSpan);
        ZoomDescriptor descriptor = new ZoomDescriptor(dependencyProvider);
        descriptor.setJsonQuery(gestureEvent.query);
        // Example: spans 60 to 240 give 240 / 2 - 40 = 80 with pinchOut true, and 240 to 60 give
        // the same 80 with pinchOut false; a largest span under 80 gives 0.
        descriptor.setZoom(center, Math.max(0, Math.max(startSpan, endSpan) / 2 - PINCH_CONSTANT_WIDTH), endSpan > startSpan);
        reportDescriptor(descriptor, gestureEvent.navHash);
        return true;
    }

    private static float span(GestureTouch touch) {
        PointerTouch a = touch.pointers.get(0);
        PointerTouch b = touch.pointers.get(1);
        return (float) Math.hypot(a.x - b.x, a.y - b.y);
    }
}
