/*
 * At the end of a gesture on a CompoundButton or its direct child, reports the checked state the
 * button has after the tap, and claims that gesture.
 */
package com.fenrato.testingrecorder.translators;

import android.util.Log;
import android.widget.CompoundButton;

import com.fenrato.testingextension.automation.descriptors.ToggleDescriptor;
import com.fenrato.testingrecorder.gestures.GestureEvent;

/**
 * Records a tap on a checkable button as the checked state it left the button in.
 */
public class ToggleTranslator extends TranslatorBase {

    @Override
    public boolean handleGestureFinish(GestureEvent gestureEvent) {
        CompoundButton button = findControlOrParent(gestureEvent.view, CompoundButton.class, 1);
        // Only a one-finger gesture shorter than 500 ms counts as a tap; a 600 ms hold, for
        // example, falls through to later translators.
        if (button == null || gestureEvent.pointerCount != 1 || gestureEvent.duration >= 500) {
            return false;
        }
        Log.i("recorder", "ToggleTranslator checked: " + button.isChecked());
        ToggleDescriptor descriptor = new ToggleDescriptor(dependencyProvider);
        descriptor.setJsonQuery(buildQueryForView(button));
        descriptor.setChecked(button.isChecked());
        reportDescriptor(descriptor, gestureEvent.navHash);
        return true;
    }
}
