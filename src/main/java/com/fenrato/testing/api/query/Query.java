package com.fenrato.testing.api.query;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.api.ActivityWatcher;
import com.fenrato.testing.api.ViewOps;

import org.json.JSONObject;

/**
 * Finds one view in the current activity. The JSON form is {"id": "entry name"} or
 * {"type": "class name", "index": n}, the n-th view of exactly that class in depth-first order.
 */
public class Query {
    static final String kID = "id";
    static final String kTYPE = "type";
    static final String kINDEX = "index";

    private final DependencyProvider mDependencyProvider;
    private final JSONObject mJson;

    public Query(DependencyProvider dependencyProvider, JSONObject json) {
        mDependencyProvider = dependencyProvider;
        mJson = json;
    }

    /**
     * Returns the view the query names, or null when the current activity has none.
     */
    public View evaluateQuery() {
        Activity activity = mDependencyProvider.getSingleton(ActivityWatcher.class).getCurrentActivity();
        if (activity == null) {
            return null;
        }
        // A one-element array lets the countdown be shared by every recursive call; an absent
        // index means 0, the first match.
        int[] remaining = {mJson.optInt(kINDEX, 0)};
        // The search starts at the decor view, so the whole window of the current activity is
        // walked depth first.
        return find(activity.getWindow().getDecorView(), mJson.optString(kID, null), mJson.optString(kTYPE, null), remaining);
    }

    private static View find(View view, String id, String type, int[] remaining) {
        // With an id, the index is ignored. Otherwise only views of exactly the named class count,
        // subclasses not, and each match lowers the counter: index 2 returns the third. With
        // neither key nothing matches.
        if (id != null ? id.equals(ViewOps.getIdName(view)) : view.getClass().getName().equals(type) && remaining[0]-- == 0) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), id, type, remaining);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public JSONObject toJSONObject() {
        return mJson;
    }

    @Override
    public String toString() {
        return mJson.toString();
    }
}
