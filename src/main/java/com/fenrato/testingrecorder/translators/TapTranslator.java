/*
 * Reports a finished gesture as a tap when it used one pointer and lasted under 500, sending a
 * TapDescriptor built from the gesture's query and nav hash.
 */
package com.fenrato.testingrecorder.translators;

import android.util.Log;

import com.fenrato.testingextension.automation.descriptors.TapDescriptor;
import com.fenrato.testingrecorder.gestures.GestureEvent;

public class TapTranslator extends TranslatorBase {

    @Override
    public boolean handleGestureFinish(GestureEvent gestureEvent) {
        // For example, a one-finger gesture with duration 499 is a tap, while duration 500 or two
        // pointers returns false so later translators can try.
        if (gestureEvent.pointerCount == 1 && gestureEvent.duration < 500) {
            Log.i("recorder", "TapTranslator tap action detected size: " + gestureEvent.touches.size() + " pointers: " + gestureEvent.pointerCount + " duration: " + gestureEvent.duration);
            TapDescriptor descriptor = new TapDescriptor(dependencyProvider);
            descriptor.setJsonQuery(gestureEvent.query);
            reportDescriptor(descriptor, gestureEvent.navHash);
            return true;
        }

        return false;
    }
}
