/*
 * Scrolls a view into sight on the UI thread and waits until it is done.
 */
package com.fenrato.testing.api.automation;

import android.graphics.Rect;
import android.view.View;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.ThreadUtils;

class ScrollAutomationImpl implements ScrollAutomation {
    private final ThreadUtils mThreadUtils;

    ScrollAutomationImpl(DependencyProvider dependencyProvider) {
        mThreadUtils = dependencyProvider.getSingleton(ThreadUtils.class);
    }

    @Override
    public void scrollToView(final View view) {
        mThreadUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // The rectangle is in the view's own coordinates and covers its full size; true
                // asks the ancestors to scroll at once, without animation.
                view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
            }
        });
    }
}
