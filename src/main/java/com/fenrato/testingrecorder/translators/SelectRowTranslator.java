/*
 * Records row selections in list, spinner and expandable-list widgets by temporarily swapping its
 * own listener onto the widget under a gesture. handleGestureStart first restores any earlier
 * swap, then checks for an ExpandableListView, then an AbsListView, then an AbsSpinner, saving
 * that widget's current listener and installing a wrapper. Each wrapper calls the saved listener
 * first, then reports a SelectRowDescriptor with the row, an optional group and a query for the
 * widget. cleanResources puts the saved listeners back; it runs on the next gesture start, on any
 * key down, and right after each expandable-list child click.
 */
package com.fenrato.testingrecorder.translators;

import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.fenrato.testing.api.query.Query;
import com.fenrato.testingextension.automation.descriptors.SelectRowDescriptor;
import com.fenrato.testingrecorder.gestures.GestureEvent;
import com.fenrato.testingrecorder.gestures.KeyPressEvent;

import java.lang.reflect.Field;

public class SelectRowTranslator extends TranslatorBase {

    /**
     * Each widget field is non-null only while its listener is swapped; the matching original
     * field holds the listener to restore, which may itself be null.
     */
    private AbsListView absListView;
    private AdapterView.OnItemClickListener originalClicked;

    private AdapterView.OnItemClickListener clickedListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            if (originalClicked != null) {
                originalClicked.onItemClick(adapterView, view, position, id);
            }
            // A null group marks a flat list row; only the child-click wrapper passes a group
            // index.
            reportSelectRowDescriptor(position, null, buildQueryForView(adapterView), generateNavHash());
        }
    };

    private AbsSpinner absSpinner;
    private AdapterView.OnItemSelectedListener originalSelected;

    private AdapterView.OnItemSelectedListener selectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            if (originalSelected != null) {
                originalSelected.onItemSelected(adapterView, view, position, id);
            }
            reportSelectRowDescriptor(position, null, buildQueryForView(adapterView), generateNavHash());
        }

        // No descriptor is reported here, since there is no row to record.
        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            if (originalSelected != null) {
                originalSelected.onNothingSelected(adapterView);
            }
        }
    };

    private ExpandableListView expandableList;
    private ExpandableListView.OnChildClickListener originalChildClicked;

    private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
            if (originalChildClicked != null) {
                originalChildClicked.onChildClick(expandableListView, view, groupPosition, childPosition, id);
            }
            reportSelectRowDescriptor(childPosition, groupPosition, buildQueryForView(expandableListView), generateNavHash());
            // Restoring immediately means only the first child click after a gesture start is
            // recorded.
            cleanResources();
            return false;
        }
    };

    /**
     * group is boxed so that null can mean no group; the nav hash passed in is the one generated
     * when the click happened.
     */
    private void reportSelectRowDescriptor(int row, Integer group, Query query, String navHash) {
        SelectRowDescriptor descriptor = new SelectRowDescriptor(dependencyProvider);
        descriptor.setJsonQuery(query);
        descriptor.setRow(row);
        descriptor.setGroup(group);
        Log.i("recorder", "SelectRowTranslator row : " + row + " group " + group);
        reportDescriptor(descriptor, navHash);
    }

    // ExpandableListView has no public getter for this listener, so the field is read via reflection.
    private ExpandableListView.OnChildClickListener getOnChildClickListener(ExpandableListView expandableListView) {
        ExpandableListView.OnChildClickListener ret = null;

        try {
            Field field = ExpandableListView.class.getDeclaredField("mOnChildClickListener");
            field.setAccessible(true);
            ret = (ExpandableListView.OnChildClickListener)field.get(expandableListView);
        } catch (Exception ex) {
            Log.i("recorder", "SelectRowTranslator could not get ExpandableListView.OnChildClickListener " + ex);
        }

        return ret;
    }

    @Override
    public void cleanResources() {
        // Restoring before clearing the fields gives the widget back exactly the listener it held
        // before the swap; the cleared fields then make handleGestureFinish return false.
        if (absListView != null) {
            absListView.setOnItemClickListener(originalClicked);
            originalClicked = null;
            absListView = null;
        }

        if (absSpinner != null) {
            absSpinner.setOnItemSelectedListener(originalSelected);
            originalSelected = null;
            absSpinner = null;
        }

        if (expandableList != null) {
            expandableList.setOnChildClickListener(originalChildClicked);
            originalChildClicked = null;
            expandableList = null;
        }
    }

    @Override
    public boolean handleKeyDown(KeyPressEvent keyEvent) {
        // A key press drops any pending selection hook; returning false leaves the key to the
        // other translators.
        cleanResources();
        return false;
    }

    @Override
    public boolean handleGestureStart(GestureEvent gestureEvent) {
        // Clearing first keeps at most one widget hooked and prevents the saved original from
        // being this translator's own wrapper, which would make the wrapper call itself.
        cleanResources();

        // ExpandableListView is checked first because it is itself an AbsListView, so the
        // AbsListView branch would otherwise claim it and use item clicks instead of child clicks.
        ExpandableListView expandableListView = findControlOrParent(gestureEvent.view, ExpandableListView.class, 2);
        if (expandableListView != null) {
            expandableList = expandableListView;
            originalChildClicked = getOnChildClickListener(expandableList);
            expandableList.setOnChildClickListener(childClickListener);
            return true;
        }

        AbsListView absListView = findControlOrParent(gestureEvent.view, AbsListView.class, 1);
        if (absListView != null) {
            this.absListView = absListView;
            originalClicked = this.absListView.getOnItemClickListener();
            this.absListView.setOnItemClickListener(clickedListener);
            return true;
        }

        AbsSpinner absSpinner = findControlOrParent(gestureEvent.view, AbsSpinner.class, 1);
        if (absSpinner != null) {
            this.absSpinner = absSpinner;
            originalSelected = this.absSpinner.getOnItemSelectedListener();
            this.absSpinner.setOnItemSelectedListener(selectedListener);
            return true;
        }
        return false;
    }

    @Override
    public boolean handleGestureFinish(GestureEvent gestureEvent) {
        // Returns true while a widget is hooked, which ends dispatch in the manager so the same
        // touch is not also reported by later translators.
        return absListView != null || absSpinner != null || expandableList != null;
    }
}
