/*
 * Sets a TextView's text on the UI thread, where Android requires view changes to happen; a
 * control that is not a TextView fails with ClassCastException inside the posted runnable.
 */
package com.fenrato.testing.api.automation;

import android.view.View;
import android.widget.TextView;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.ThreadUtils;

class TextAutomationImpl implements TextAutomation {
    private final ThreadUtils mThreadUtils;

    TextAutomationImpl(DependencyProvider dependencyProvider) {
        mThreadUtils = dependencyProvider.getSingleton(ThreadUtils.class);
    }

    @Override
    public void setText(final View control, final String text) {
        mThreadUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) control).setText(text);
            }
        });
    }
}
