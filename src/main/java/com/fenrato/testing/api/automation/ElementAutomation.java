package com.fenrato.testing.api.automation;

import android.view.View;

import org.json.JSONObject;

/**
 * Exports the current activity's view tree and finds views by the identifiers in it.
 */
public interface ElementAutomation {

    /**
     * @return {"elements": [tree of the decor view], "navHash": ..}
     */
    JSONObject getElements();

    /**
     * @return the view whose identifier in {@link #getElements()} is the given one, or null
     */
    View findViewByIdentifier(int identifier);
}
