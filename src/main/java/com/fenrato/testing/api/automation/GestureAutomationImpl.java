package com.fenrato.testing.api.automation;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.ThreadUtils;
import com.fenrato.testing.annotations.AnnotationService;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

/**
 * Provides a set of automation operations for Android gesture operations.
 *
 */
class GestureAutomationImpl implements GestureAutomation {

    private final static String TAG = "GestureAutomation";
    private final static boolean LOCAL_LOGD = true;
    private final static float kTwoFingerConstantWidth = 40.0f;
    /**
     * The delay is added to the long event timestamps, so each generated point is 50 ms after the
     * previous one.
     */
    private final static float EVENT_TIME_DELAY = 50.0f;
    private final DependencyProvider mDependencyProvider;
    private final AnnotationService mAnnotationService;
    private final ThreadUtils mThreadUtils;

    private static void logd(String message) {
        if (LOCAL_LOGD) {
            Log.d(TAG, Thread.currentThread().getId() + ": " + message);
        }
    }

    /**
     * Instantiate GestureAutomationImpl with the {@link DependencyProvider} that will be
     * used to resolve all cross component dependencies.
     */
    GestureAutomationImpl(DependencyProvider dependencyProvider) {
        mDependencyProvider = dependencyProvider;
        mAnnotationService = mDependencyProvider.getSingleton(AnnotationService.class);
        mThreadUtils = mDependencyProvider.getSingleton(ThreadUtils.class);
    }

    /**
     * Dispatch a MotionEvent to a particular control. Control must be a descendant of an Activity.
     * Off the main thread, the caller blocks until the UI thread has handled it; on the main
     * thread it is dispatched at once.
     *
     * @param control     The control to dispatch the touch events to.
     * @param motionEvent MotionEvent to be dispatched. event deallocated post dispatch.
     */
    private void dispatchMotionEvent(View control, MotionEvent motionEvent) {
        final Activity activity = (Activity) control.getContext();

        // Off the main thread, the event is posted to the UI thread and the caller waits; on the
        // main thread, runOnUiThread dispatches it at once. This means successive events reach the
        // activity in order and are never overlapping.
        // Starts with zero permits, so acquire blocks until the runnable releases after dispatch.
        final Semaphore lock = new Semaphore(0);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAnnotationService.highlightMotionEvent(motionEvent);
                activity.dispatchTouchEvent(motionEvent);
                // The event is recycled here, so callers must not touch it after passing it in.
                motionEvent.recycle();
                lock.release();
            }
        });
        try {
            // An interrupt is swallowed. The wait then ends and the caller carries on, possibly
            // before the UI thread has dispatched the event.
            lock.acquire();
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Sleeps for the given amount of millis, blocking the calling thread.
     */
    private void sleep(int millis) {
        //Nothing to do - dont incur overhead.
        if (millis <= 0) return;

        try {
            mThreadUtils.sleep(millis);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Generates a set of points that contains startPoint, endPoint and a numPoints-2 # of
     * linearly interpolated points between the two end points
     *
     * @param startPoint starting point of the interpolation
     * @param endPoint   end point of the interpolation
     * @param numPoints  number of points to generate
     * @return the generated points
     */
    private ArrayList<PointF> generatePoints(PointF startPoint, PointF endPoint, int numPoints) {
        PointF totalDisplacement = new PointF(endPoint.x - startPoint.x, endPoint.y - startPoint.y);
        ArrayList<PointF> points = new ArrayList<PointF>();

        for (int i = 0; i < numPoints; i++) {
            // Progress runs from 0 to 1 inclusive. For example, numPoints 3 gives 0, 0.5 and 1,
            // i.e. the start point, the midpoint and the end point. numPoints 1 gives the start
            // point alone. If numPoints is 0 or less, the list is empty.
            float progress = (float) i / Math.max(numPoints - 1, 1);
            PointF point = new PointF(startPoint.x + progress * totalDisplacement.x, startPoint.y + progress * totalDisplacement.y);
            points.add(point);
        }

        return points;
    }

    /*
     * Generates and dispatches multi-pointer MotionEvents along each path in arrayOfPaths,
     * one pointer per path. Event times advance by EVENT_TIME_DELAY per point.
     * Nothing is dispatched unless all paths are non-empty and of equal length.
     */
    private void dragPointsAlongPaths(View control, ArrayList<ArrayList<PointF>> arrayOfPaths) {
        // Checking API Level to use MotionEvent.obtain() as per API Level. Invoke appropriate APIs.
        if (Build.VERSION.SDK_INT < 14) {
            // Below API 14 only the first path is replayed, as a single pointer, so multi-finger
            // gestures reduce to one finger.
            dragPointsAlongPathsApi9(control, arrayOfPaths.get(0));
            return;
        }

        // This check follows the API branch, so on older APIs the list must hold at least one
        // path.
        if (arrayOfPaths.isEmpty()) {
            return;
        }

        // All gestures must be non-empty and have the same number of coordinates.
        int noOfCoordinatesInPath = arrayOfPaths.get(0).size();
        for (ArrayList<PointF> path : arrayOfPaths) {
            // Paths of unequal length or empty paths cancel the whole gesture without dispatching
            // anything.
            if (!(path.size() != 0 && path.size() == noOfCoordinatesInPath)) {
                return;
            }
        }

        long downTime = SystemClock.uptimeMillis();
        long eventTime = downTime;

        mAnnotationService.display();

        // each gesture has same number of coordinates. outer loop controls the coordinate on the gesture.
        for (int coordinateIndex = 0; coordinateIndex < noOfCoordinatesInPath; coordinateIndex++) {
            ArrayList<MotionEvent> motionEventArray = new ArrayList<MotionEvent>();
            ArrayList<MotionEvent.PointerProperties> propertiesArray = new ArrayList<MotionEvent.PointerProperties>();
            ArrayList<MotionEvent.PointerCoords> coordinatesArray = new ArrayList<MotionEvent.PointerCoords>();
            // Incremented before the first event, so the down event's event time is downTime + 50
            // ms.
            eventTime += EVENT_TIME_DELAY; // adding a delay between subsequent events

            // one pointer per gesture path
            for (ArrayList<PointF> path : arrayOfPaths) {
                PointF point = path.get(coordinateIndex);
                MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
                // The pointer id is the path's position in the list, so finger 1 is id 0 and
                // finger 2 is id 1.
                properties.id = arrayOfPaths.indexOf(path);
                properties.toolType = MotionEvent.TOOL_TYPE_FINGER;
                propertiesArray.add(properties);
                MotionEvent.PointerCoords coordinates = new MotionEvent.PointerCoords();
                coordinates.x = point.x;
                coordinates.y = point.y;
                coordinates.pressure = 1.0f;
                coordinates.size = 1.0f;
                coordinatesArray.add(coordinates);
            }

            MotionEvent.PointerProperties[] propertyArray = new MotionEvent.PointerProperties[propertiesArray.size()];
            propertiesArray.toArray(propertyArray);
            MotionEvent.PointerCoords[] coordinatesOfPointers = new MotionEvent.PointerCoords[coordinatesArray.size()];
            coordinatesArray.toArray(coordinatesOfPointers);
            if (coordinateIndex == 0) {
                // at 1st point - pointer generation and down needed
                MotionEvent motionEvent;
                for (int index = 0; index < arrayOfPaths.size(); index++) {
                    if (index == 0) {
                        // A pointer count of 1 makes the down event use only the first entry of
                        // the property and coordinate arrays.
                        motionEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, 1, propertyArray, coordinatesOfPointers, 0, 0, 1, 1, 0, 0, 0, 0);
                    } else {
                        // The pointer index is packed into the action. For id 1, this gives
                        // ACTION_POINTER_DOWN (5) + (1 << 8) = 261.
                        motionEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_POINTER_DOWN + (propertyArray[index].id << MotionEvent.ACTION_POINTER_INDEX_SHIFT), arrayOfPaths.size(), propertyArray, coordinatesOfPointers, 0, 0, 1, 1, 0, 0, 0, 0);
                    }
                    motionEventArray.add(motionEvent);
                }
            } else if (coordinateIndex < (noOfCoordinatesInPath - 1)) {
                // must be a move
                // The first and last points are never sent as moves. For a path of 2 points, there
                // is only a down and an up.
                MotionEvent motionEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_MOVE, arrayOfPaths.size(), propertyArray, coordinatesOfPointers, 0, 0, 1, 1, 0, 0, 0, 0);
                motionEventArray.add(motionEvent);
            }
            if (coordinateIndex == noOfCoordinatesInPath - 1) {
                // at last point (also the first for a one-point path) - pointer up for the others,
                // then ACTION_UP for the first pointer.
                MotionEvent motionEvent;
                for (int index = arrayOfPaths.size() - 1; index >= 0; index--) {
                    if (index == 0) {
                        motionEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, 1, propertyArray, coordinatesOfPointers, 0, 0, 1, 1, 0, 0, 0, 0);
                    } else {
                        // The pointer-up events come before ACTION_UP for pointer 0 within the same
                        // batch, all with the same event time.
                        motionEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_POINTER_UP + (propertyArray[index].id << MotionEvent.ACTION_POINTER_INDEX_SHIFT), propertyArray.length, propertyArray, coordinatesOfPointers, 0, 0, 1, 1, 0, 0, 0, 0);
                    }
                    motionEventArray.add(motionEvent);
                }
            }

            // set source as API 12 and above.
            if (Build.VERSION.SDK_INT >= 12) {
                for (MotionEvent motionEvent : motionEventArray) {
                    motionEvent.setSource(InputDevice.SOURCE_TOUCHSCREEN);
                }
            }

            // dispatch all multi- gestures
            for (MotionEvent motionEvent : motionEventArray) {
                dispatchMotionEvent(control, motionEvent);
            }
        }
        // Called only when events were actually generated. The early returns above leave display()
        // uncalled as well.
        mAnnotationService.clear();
    }

    /*
     * Generates single-pointer MotionEvents along the given path: a down event at the first
     * point, move events in between and an up event at the last point. Event times start
     * at downTime and advance by EVENT_TIME_DELAY per point.
     */
    @SuppressWarnings("deprecation")
    private void dragPointsAlongPathsApi9(View control, ArrayList<PointF> path) {
        long downTime = SystemClock.uptimeMillis();
        long eventTime = downTime;

        mAnnotationService.display();

        for (int idx = 0; idx < path.size(); ++idx) {
            PointF point = path.get(idx);
            MotionEvent motionEvent;
            eventTime += EVENT_TIME_DELAY;
            if (idx == 0) {
                motionEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, point.x, point.y, 0);
            } else if (idx < (path.size() - 1)) {
                motionEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_MOVE, point.x, point.y, 0);
            } else {
                motionEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, point.x, point.y, 0);
            }

            if (Build.VERSION.SDK_INT >= 12) {
                motionEvent.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            }

            dispatchMotionEvent(control, motionEvent);
        }

        mAnnotationService.clear();
    }

    /**
     * Gets tuple of the (x,y) coordinates of the top left corner of a control on the screen
     *
     * @param control to get top left corner
     * @return tuple of (x,y) coordinates of top left corner
     */
    @Override
    public PointF getTopLeftOfControl(View control) {
        int[] location = new int[2];
        control.getLocationOnScreen(location);
        // Screen coordinates, which are the same space that the tap and drag points are given in.
        return new PointF(location[0], location[1]);
    }

    /**
     * Performs a center tap on the specified control.
     *
     * @param control The control that should be tapped.
     */
    @Override
    public void tap(View control) {
        PointF centerPoint = getCenterOfControl(control);
        tapAtPoint(control, centerPoint);
    }


    @Override
    public PointF getCenterOfControl(View control) {
        int[] location = new int[2];
        control.getLocationOnScreen(location);
        // For example, a view at screen x 100 with width 50 has a center x of 125.
        return new PointF(location[0] + control.getWidth() * .5f, location[1] + control.getHeight() * .5f);
    }

    /**
     * Performs a single tap at a specified point on the specified control.
     *
     * @param control The control that should be tapped.
     * @param point   The point to tap.
     */
    @Override
    public void tapAtPoint(View control, PointF point) {
        tapAtPoint(control, point, 1, 0, 0);
    }

    /**
     * Performs a tap at a specified point on the specified control.
     *
     * @param control       The control that should be tapped.
     * @param point         The point to tap.
     * @param tapCount      The number of times to tap.
     * @param tapDownDelay  The delay in milliseconds between down and up.
     * @param tapUpDelay    The delay in milliseconds after each tap.
     */
    @Override
    public void tapAtPoint(View control, PointF point, int tapCount, int tapDownDelay, int tapUpDelay) {
        mAnnotationService.display();

        // A tapCount of 0 or less sends no events, but display() and clear() are still called.
        for (int i = 0; i < tapCount; i++) {
            // Each tap has its own downTime, after the previous tap's up event.
            long downTime = SystemClock.uptimeMillis();
            MotionEvent motionEventDown = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, point.x, point.y, 0);

            // set source as API 12 and above.
            if (Build.VERSION.SDK_INT >= 12) {
                motionEventDown.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            }

            dispatchMotionEvent(control, motionEventDown);
            sleep(tapDownDelay);

            // The current time is used so that the up event reflects the time actually spent in
            // tapDownDelay.
            MotionEvent motionEventUp = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, point.x, point.y, 0);

            // set source as API 12 and above.
            if (Build.VERSION.SDK_INT >= 12) {
                motionEventUp.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            }

            dispatchMotionEvent(control, motionEventUp);
            sleep(tapUpDelay);
        }

        mAnnotationService.clear();
    }

    /**
     * Performs a drag in a control to a certain point with numSteps points along the way. Uses point
     * coordinates to specify where to generate the touches.
     *
     * @param control  The control to drag.
     * @param fromPoint The first point to drag the finger from in progress.
     * @param toPoint   The final point to drag the finger to.
     * @param numSteps Number of points from start to end.
     */
    @Override
    public void dragToPoint(View control, PointF fromPoint, PointF toPoint, int numSteps) {
        ArrayList<PointF> pointsInPath = generatePoints(fromPoint, toPoint, numSteps);
        ArrayList<ArrayList<PointF>> pointsInPathArray = new ArrayList<ArrayList<PointF>>();
        pointsInPathArray.add(pointsInPath);

        dragPointsAlongPaths(control, pointsInPathArray);
    }

    /**
     * Performs a drag in a control by a displacement with numSteps points along the way. Uses relative
     * point coordinates to specify where to generate the touches.
     *
     * @param control    The control to drag.
     * @param fromPoint   The first point to drag the finger from in progress.
     * @param displacement The displacement from fromPoint to drag the finger by.
     * @param numSteps   Number of points from start to end.
     */
    @Override
    public void dragToDisplacement(View control, PointF fromPoint, PointF displacement, int numSteps) {
        // The displacement is relative to fromPoint. For example, from (100,100) by (200,5), the
        // end point is (300,105).
        PointF toPoint = new PointF(fromPoint.x + displacement.x, fromPoint.y + displacement.y);
        ArrayList<PointF> pointsInPath = generatePoints(fromPoint, toPoint, numSteps);
        ArrayList<ArrayList<PointF>> pointsInPathArray = new ArrayList<ArrayList<PointF>>();
        pointsInPathArray.add(pointsInPath);

        dragPointsAlongPaths(control, pointsInPathArray);
    }

    /**
     * Performs a two-finger pinch action on a specified control. Uses point coordinates to specify
     * where to generate the touches.
     *
     * @param control  The control to pinch.
     * @param centerPoint The point where the center of the pinch should occur.
     * @param distance The extra distance by which each finger starts beyond the constant width from the center.
     * @param numSteps Number of points from start to end.
     */
    @Override
    public void pinchAtPoint(View control, PointF centerPoint, float distance, int numSteps) {
        // For example, center x 300 and distance 20 start the fingers at x 240 and 360. The
        // overload below ends them at x 260 and 340.
        PointF finger1Start = new PointF(centerPoint.x - kTwoFingerConstantWidth - distance, centerPoint.y);
        PointF finger2Start = new PointF(centerPoint.x + kTwoFingerConstantWidth + distance, centerPoint.y);

        pinchAtPoint(control, centerPoint, finger1Start, finger2Start, numSteps);
    }

    /**
     * Performs a two-finger pinch that drags both fingers from their start points towards
     * the centerPoint. Uses point coordinates to specify where to
     * generate the touches. Positions of the two fingers are NOT relative to the centerPoint.
     *
     * @param control  The control to pinch.
     * @param centerPoint The point where the center of the pinch should occur.
     * @param finger1Start The start of finger 1 drag
     * @param finger2Start The start of finger 2 drag
     * @param numSteps Number of points from start to end.
     */
    @Override
    public void pinchAtPoint(View control, PointF centerPoint, PointF finger1Start, PointF finger2Start, int numSteps) {
        // The fingers always stop 40 px either side of the center, whatever start points are
        // passed in.
        PointF finger1End = new PointF(centerPoint.x - kTwoFingerConstantWidth, centerPoint.y);
        PointF finger2End = new PointF(centerPoint.x + kTwoFingerConstantWidth, centerPoint.y);

        ArrayList<PointF> finger1Path = generatePoints(finger1Start, finger1End, numSteps);
        ArrayList<PointF> finger2Path = generatePoints(finger2Start, finger2End, numSteps);

        ArrayList<ArrayList<PointF>> paths = new ArrayList<ArrayList<PointF>>();
        paths.add(finger1Path);
        paths.add(finger2Path);

        dragPointsAlongPaths(control, paths);
    }

    /**
     * Performs a two-finger pinch that drags both fingers outwards from the centerPoint.
     * Uses point coordinates to specify where to generate the touches.
     *
     * @param control  The control to pinch.
     * @param centerPoint The point where the center of the pinch should occur.
     * @param distance The extra distance by which each finger ends beyond the constant width from the center.
     * @param numSteps Number of points from start to end.
     */
    @Override
    public void pinchOutAtPoint(View control, PointF centerPoint, float distance, int numSteps) {
        PointF finger1End = new PointF(centerPoint.x - kTwoFingerConstantWidth - distance, centerPoint.y);
        PointF finger2End = new PointF(centerPoint.x + kTwoFingerConstantWidth + distance, centerPoint.y);

        pinchOutAtPoint(control, centerPoint, finger1End, finger2End, numSteps);
    }

    /**
     * Performs a two-finger pinch that drags both fingers outwards from the centerPoint to
     * the given end points. Uses point coordinates to specify where
     * to generate the touches. Positions of the two fingers are NOT relative to the centerPoint.
     *
     * @param control  The control to pinch.
     * @param centerPoint The point where the center of the pinch should occur.
     * @param finger1End The ending point of finger1
     * @param finger2End The ending point of finger2
     * @param numSteps Number of points from start to end.
     */
    @Override
    public void pinchOutAtPoint(View control, PointF centerPoint, PointF finger1End, PointF finger2End, int numSteps) {
        // The fingers always start 40 px either side of the center, whatever end points are passed
        // in.
        PointF finger1Start = new PointF(centerPoint.x - kTwoFingerConstantWidth, centerPoint.y);
        PointF finger2Start = new PointF(centerPoint.x + kTwoFingerConstantWidth, centerPoint.y);

        ArrayList<PointF> finger1Path = generatePoints(finger1Start, finger1End, numSteps);
        ArrayList<PointF> finger2Path = generatePoints(finger2Start, finger2End, numSteps);

        ArrayList<ArrayList<PointF>> paths = new ArrayList<ArrayList<PointF>>();
        paths.add(finger1Path);
        paths.add(finger2Path);

        dragPointsAlongPaths(control, paths);
    }

    /**
     * Performs a two-finger rotate gesture around a specific location.
     *
     * @param control        The control to rotate.
     * @param centerPoint       The point where the center of the rotation should occur.
     * @param angleInDegrees The angle in degrees to rotate the control by.
     */
    @Override
    public void twoFingerRotateAtPoint(View control, PointF centerPoint, float angleInDegrees) {
        // One step per 2 degrees. For example, 90 degrees gives 45 steps. Angles below 2 degrees
        // give 0 steps, so the empty paths are dropped and nothing is dispatched.
        int numSteps = (int) Math.abs(angleInDegrees) / 2;
        float radius = 80.0f;

        double theta = Math.toRadians(angleInDegrees);

        ArrayList<PointF> finger1Path = new ArrayList<PointF>();
        ArrayList<PointF> finger2Path = new ArrayList<PointF>();

        for (int i = 0; i < numSteps; ++i) {
            double currentTheta;
            // The steps are spread evenly from 0 to theta; the last step is the full angle (and
            // the only one when numSteps is 1).
            if (i == numSteps - 1) {
                currentTheta = theta;
            } else {
                currentTheta = ((double) i / (double) (numSteps - 1)) * theta;
            }

            PointF relativePoint1 = new PointF((float) (radius * Math.cos(currentTheta)), (float) (radius * Math.sin(currentTheta)));
            // The two fingers stay diametrically opposite on a circle of radius 80 around the
            // center.
            PointF relativePoint2 = new PointF(-relativePoint1.x, -relativePoint1.y);

            PointF point1 = new PointF(centerPoint.x + relativePoint1.x, centerPoint.y + relativePoint1.y);
            PointF point2 = new PointF(centerPoint.x + relativePoint2.x, centerPoint.y + relativePoint2.y);

            finger1Path.add(point1);
            finger2Path.add(point2);
        }

        ArrayList<ArrayList<PointF>> paths = new ArrayList<ArrayList<PointF>>();
        paths.add(finger1Path);
        paths.add(finger2Path);

        dragPointsAlongPaths(control, paths);
    }

    /**
     * Performs a swipe on a control in the specified direction.
     *
     * @param control   The control to swipe.
     * @param direction The direction towards which the swipe will be performed.
     */
    @Override
    public void swipe(View control, SwipeDirection direction) {
        // Swipes always start from the control's center.
        PointF swipeStart = getCenterOfControl(control);
        PointF relativeDisplacement;

        switch (direction) {
            case Right:
                // The swipe travels 200 px along its main axis. The 5 px on the other axis means
                // the path is not exactly axis-aligned.
                relativeDisplacement = new PointF(200, 5.0f);
                break;
            case Left:
                relativeDisplacement = new PointF(-200, 5.0f);
                break;
            case Up:
                relativeDisplacement = new PointF(5.0f, -200);
                break;
            case Down:
                relativeDisplacement = new PointF(5.0f, 200);
                break;
            default:
                relativeDisplacement = new PointF(0, 0);
        }

        // 20 points give a down event, 18 moves and an up event, spread over 1 second of event
        // time.
        dragToDisplacement(control, swipeStart, relativeDisplacement, 20);
    }


}
