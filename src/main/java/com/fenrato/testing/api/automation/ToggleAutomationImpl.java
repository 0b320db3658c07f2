/*
 * Brings a CompoundButton to the wanted checked state on the UI thread.
 */
package com.fenrato.testing.api.automation;

import android.view.View;
import android.widget.CompoundButton;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.ThreadUtils;

class ToggleAutomationImpl implements ToggleAutomation {
    private final ThreadUtils mThreadUtils;

    ToggleAutomationImpl(DependencyProvider dependencyProvider) {
        mThreadUtils = dependencyProvider.getSingleton(ThreadUtils.class);
    }

    @Override
    public void setChecked(final View control, final boolean checked) {
        mThreadUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                CompoundButton button = (CompoundButton) control;
                // Clicking rather than setting the state makes the button's click and change
                // listeners run, and the comparison keeps a button already in the wanted state
                // from being flipped back.
                if (button.isChecked() != checked) {
                    button.performClick();
                }
            }
        });
    }
}
