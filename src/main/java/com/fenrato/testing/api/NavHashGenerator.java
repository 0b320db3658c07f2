package com.fenrato.testing.api;

import android.app.Activity;

/**
 * Names the screen that is showing, so recorded steps can be matched to it.
 */
public class NavHashGenerator {

    /**
     * A short hex hash of the activity's class name.
     */
    public String generate(Activity activity) {
        // String.hashCode is fixed by Java, so a class always gets the same hash. Different
        // classes may collide.
        return Integer.toHexString(activity.getClass().getName().hashCode());
    }
}
