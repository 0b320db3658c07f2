package com.fenrato.testing.api.query;

import android.view.View;
import android.view.ViewGroup;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.api.ViewOps;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the query that finds a given view again.
 */
public class QueryBuilder {
    private final DependencyProvider mDependencyProvider;

    public QueryBuilder(DependencyProvider dependencyProvider) {
        mDependencyProvider = dependencyProvider;
    }

    /**
     * The id form when the view's id has a name, else its class and its index among the views of
     * that class in its window.
     */
    public Query buildQueryForView(View view) {
        JSONObject json = new JSONObject();
        try {
            String idName = ViewOps.getIdName(view);
            if (idName != null) {
                json.put(Query.kID, idName);
            } else {
                json.put(Query.kTYPE, view.getClass().getName());
                // The index counts from the root view in the same depth-first, pre-order walk that
                // Query.find uses.
                json.put(Query.kINDEX, indexOf(view.getRootView(), view, new int[1]));
            }
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
        return new Query(mDependencyProvider, json);
    }

    /**
     * Counts the views of the target's class that come before it in depth-first order.
     */
    private static int indexOf(View current, View target, int[] count) {
        // The target is checked before it is counted, so the first view of its class gets index 0.
        if (current == target) {
            return count[0];
        }
        // Exact class match, as in Query.
        if (current.getClass() == target.getClass()) {
            count[0]++;
        }
        if (current instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) current;
            for (int i = 0; i < group.getChildCount(); i++) {
                int index = indexOf(group.getChildAt(i), target, count);
                if (index >= 0) {
                    return index;
                }
            }
        }
        // -1 means the target is not below this view, so the caller goes on to the next sibling.
        return -1;
    }
}
