/*
 * Sets a DatePicker's date on the UI thread and waits until it is done.
 */
package com.fenrato.testing.api.automation;

import android.view.View;
import android.widget.DatePicker;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.ThreadUtils;

class DateAutomationImpl implements DateAutomation {
    private final ThreadUtils mThreadUtils;

    DateAutomationImpl(DependencyProvider dependencyProvider) {
        mThreadUtils = dependencyProvider.getSingleton(ThreadUtils.class);
    }

    @Override
    public void setDate(final View control, final int year, final int month, final int day) {
        // If the control is not a DatePicker, the cast throws ClassCastException, and
        // runOnUIThread throws it again on the caller.
        mThreadUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                ((DatePicker) control).updateDate(year, month, day);
            }
        });
    }
}
