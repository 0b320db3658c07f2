package com.fenrato.testing.api.automation;

import android.view.View;

/**
 * Sets the value of seek bars.
 */
public interface NumberValueAutomation {

    /**
     * In the seek bar's progress units; setProgress clamps to its range.
     */
    void setValue(View control, int value);
}
