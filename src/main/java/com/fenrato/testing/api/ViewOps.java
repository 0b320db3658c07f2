package com.fenrato.testing.api;

import android.content.res.Resources;
import android.view.View;

/**
 * Helpers for reading views.
 */
public class ViewOps {

    private ViewOps() {
    }

    /**
     * The resource entry name of the view's id, or null when it has none.
     */
    public static String getIdName(View view) {
        // A view without an id returns null without a lookup.
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException ex) {
            return null;
        }
    }
}
