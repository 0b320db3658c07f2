package com.fenrato.testing.api.automation;

import android.view.View;

/**
 * Checks and unchecks checkable buttons.
 */
public interface ToggleAutomation {

    /**
     * Clicks the button only when its checked state differs from the wanted one.
     */
    void setChecked(View control, boolean checked);
}
