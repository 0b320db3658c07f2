package com.fenrato.testing.api.automation;

import android.graphics.PointF;
import android.view.View;

/**
 * Touch gestures on controls of the current activity, in screen coordinates. Call these off the
 * main thread: the events are dispatched on the UI thread while the caller waits.
 */
public interface GestureAutomation {

    enum SwipeDirection {
        Right,
        Left,
        Up,
        Down
    }

    PointF getTopLeftOfControl(View control);

    PointF getCenterOfControl(View control);

    /**
     * Blocks until dispatched. Called on the main thread, it would wait on itself.
     */
    void tap(View control);

    void tapAtPoint(View control, PointF point);

    void tapAtPoint(View control, PointF point, int tapCount, int tapDownDelay, int tapUpDelay);

    void dragToPoint(View control, PointF fromPoint, PointF toPoint, int numSteps);

    void dragToDisplacement(View control, PointF fromPoint, PointF displacement, int numSteps);

    void pinchAtPoint(View control, PointF centerPoint, float distance, int numSteps);

    void pinchAtPoint(View control, PointF centerPoint, PointF finger1Start, PointF finger2Start, int numSteps);

    void pinchOutAtPoint(View control, PointF centerPoint, float distance, int numSteps);

    void pinchOutAtPoint(View control, PointF centerPoint, PointF finger1End, PointF finger2End, int numSteps);

    void twoFingerRotateAtPoint(View control, PointF centerPoint, float angleInDegrees);

    void swipe(View control, SwipeDirection direction);
}
