package com.fenrato.testing.api.automation;

import android.view.View;

/**
 * Selects rows of lists and spinners, and children of expandable lists.
 */
public interface SelectAutomation {

    /**
     * Selects the row as a person would, so the app's listeners run.
     *
     * @param group the group of the child row in an expandable list, or null for a plain list
     */
    void selectRow(View control, int row, Integer group);
}
