package com.fenrato.testing.api.automation;

import android.view.View;

/**
 * Sets the text of text views.
 */
public interface TextAutomation {

    /**
     * Replaces the whole text; the control must be a TextView.
     */
    void setText(View control, String text);
}
