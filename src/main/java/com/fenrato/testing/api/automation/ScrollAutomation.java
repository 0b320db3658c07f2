package com.fenrato.testing.api.automation;

import android.view.View;

/**
 * Scrolls controls into view.
 */
public interface ScrollAutomation {

    /**
     * Scrolls the view's ancestors so that the whole view shows.
     */
    void scrollToView(View view);
}
