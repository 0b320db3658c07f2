/*
 * Keeps a date picker and its date between the start and the finish of one gesture. At the start
 * it searches the touched view and its ancestors for a DatePicker and, if it finds one, saves the
 * year, month and day and claims the start. At the finish it reports a SetDateDescriptor with the
 * new date only if one of the three fields differs. The picker is dropped after each finish and on
 * cleanResources, so a finish without a matched start is not claimed.
 */
package com.fenrato.testingrecorder.translators;

import android.util.Log;
import android.widget.DatePicker;

import com.fenrato.testingextension.automation.descriptors.SetDateDescriptor;
import com.fenrato.testingrecorder.gestures.GestureEvent;

/**
 * Records the date a gesture inside a date picker leaves it with. A gesture that changes nothing
 * is claimed all the same, so it is not recorded as a tap.
 */
public class SetDateTranslator extends TranslatorBase {
    /**
     * Lets the search cover the view itself and up to ten ancestors, unlike the depth of 1 used by
     * the other translators.
     */
    private static final int SEARCH_DEPTH = 10;

    private DatePicker datePicker;
    private int year;
    private int month;
    private int day;

    @Override
    public boolean handleGestureStart(GestureEvent gestureEvent) {
        datePicker = findControlOrParent(gestureEvent.view, DatePicker.class, SEARCH_DEPTH);
        if (datePicker == null) {
            return false;
        }
        year = datePicker.getYear();
        month = datePicker.getMonth();
        day = datePicker.getDayOfMonth();
        return true;
    }

    @Override
    public boolean handleGestureFinish(GestureEvent gestureEvent) {
        if (datePicker == null) {
            return false;
        }
        // A change in any one field counts; moving only the day from 4 to 5 still reports the full
        // year, month and day.
        if (datePicker.getYear() != year || datePicker.getMonth() != month || datePicker.getDayOfMonth() != day) {
            Log.i("recorder", "SetDateTranslator date changed");
            SetDateDescriptor descriptor = new SetDateDescriptor(dependencyProvider);
            descriptor.setJsonQuery(buildQueryForView(datePicker));
            descriptor.setDate(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
            reportDescriptor(descriptor, gestureEvent.navHash);
        }
        // Cleared so that a later finish is not matched to this picker.
        datePicker = null;
        return true;
    }

    @Override
    public void cleanResources() {
        datePicker = null;
    }
}
