/*
 * Performs row selection on the UI thread, choosing by widget type. Rows of expandable lists and
 * plain lists get an item click, so the list's item-click handling runs. Spinners only get their
 * selection set, and any other view raises IllegalArgumentException inside the posted runnable.
 */
package com.fenrato.testing.api.automation;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.ExpandableListView;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.ThreadUtils;

class SelectAutomationImpl implements SelectAutomation {
    private final ThreadUtils mThreadUtils;

    SelectAutomationImpl(DependencyProvider dependencyProvider) {
        mThreadUtils = dependencyProvider.getSingleton(ThreadUtils.class);
    }

    @Override
    public void selectRow(final View control, final int row, final Integer group) {
        mThreadUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // An ExpandableListView given a null group falls to the AbsListView branch, where
                // row counts over the list's own adapter.
                if (control instanceof ExpandableListView && group != null) {
                    // A child is clicked at its flat position, with its group expanded.
                    ExpandableListView list = (ExpandableListView) control;
                    // Expanding first gives the child a flat position, because getFlatListPosition
                    // returns -1 for a child of a collapsed group.
                    list.expandGroup(group);
                    int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, row));
                    // getChildAt takes an index among the views on screen, so the flat position is
                    // shifted by the first visible one: flat position 7 with position 3 first
                    // visible gives child index 4.
                    list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                            list.getExpandableListAdapter().getChildId(group, row));
                } else if (control instanceof AbsListView) {
                    AbsListView list = (AbsListView) control;
                    // Valid rows run from 0 to count minus one: with 5 rows, row 5 or -1 is
                    // rejected before any click.
                    if (row < 0 || row >= list.getAdapter().getCount()) {
                        throw new IllegalArgumentException("No row " + row + " in the list");
                    }
                    list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row,
                            list.getAdapter().getItemId(row));
                } else if (control instanceof AbsSpinner) {
                    ((AbsSpinner) control).setSelection(row);
                } else {
                    throw new IllegalArgumentException("Not a list or spinner");
                }
            }
        });
    }
}
