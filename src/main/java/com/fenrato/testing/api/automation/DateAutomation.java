package com.fenrato.testing.api.automation;

import android.view.View;

/**
 * Sets the date of date pickers.
 */
public interface DateAutomation {

    /**
     * @param month 0 for January, as DatePicker counts
     */
    void setDate(View control, int year, int month, int day);
}
