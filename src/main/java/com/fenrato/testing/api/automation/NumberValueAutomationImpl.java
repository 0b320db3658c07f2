/*
 * Sets a seek bar's progress on the UI thread and waits until it is done.
 */
package com.fenrato.testing.api.automation;

import android.view.View;
import android.widget.AbsSeekBar;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.ThreadUtils;

class NumberValueAutomationImpl implements NumberValueAutomation {
    private final ThreadUtils mThreadUtils;

    NumberValueAutomationImpl(DependencyProvider dependencyProvider) {
        mThreadUtils = dependencyProvider.getSingleton(ThreadUtils.class);
    }

    @Override
    public void setValue(final View control, final int value) {
        // If the control is not an AbsSeekBar, the ClassCastException is thrown again on the
        // caller; setProgress clamps the value to the bar's range.
        mThreadUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                ((AbsSeekBar) control).setProgress(value);
            }
        });
    }
}
