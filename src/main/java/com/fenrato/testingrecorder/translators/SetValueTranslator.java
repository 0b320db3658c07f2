/*
 * Saves a seek bar's progress when a gesture starts on it or on its direct child, and at the
 * finish reports a SetValueDescriptor if the progress moved. The start is not claimed, so other
 * translators see it too. The finish is claimed whenever a seek bar was found, even with no
 * change, which keeps the gesture from being recorded in some other way.
 */
package com.fenrato.testingrecorder.translators;

import android.util.Log;
import android.widget.AbsSeekBar;

import com.fenrato.testingextension.automation.descriptors.SetValueDescriptor;
import com.fenrato.testingrecorder.gestures.GestureEvent;

/**
 * Records the progress a gesture on a seek bar leaves it with; nothing when it did not change.
 */
public class SetValueTranslator extends TranslatorBase {
    private AbsSeekBar seekBar;
    private int progress;

    @Override
    public boolean handleGestureStart(GestureEvent gestureEvent) {
        seekBar = findControlOrParent(gestureEvent.view, AbsSeekBar.class, 1);
        if (seekBar != null) {
            progress = seekBar.getProgress();
        }
        return false;
    }

    @Override
    public boolean handleGestureFinish(GestureEvent gestureEvent) {
        if (seekBar == null) {
            return false;
        }
        if (seekBar.getProgress() != progress) {
            Log.i("recorder", "SetValueTranslator progress: " + seekBar.getProgress());
            SetValueDescriptor descriptor = new SetValueDescriptor(dependencyProvider);
            descriptor.setJsonQuery(buildQueryForView(seekBar));
            descriptor.setValue(seekBar.getProgress());
            reportDescriptor(descriptor, gestureEvent.navHash);
        }
        // Cleared so that the next gesture's finish is not matched to this seek bar.
        seekBar = null;
        return true;
    }

    @Override
    public void cleanResources() {
        seekBar = null;
    }
}
