package com.fenrato.testingrecorder.gestures;

import android.view.View;

import com.fenrato.testing.api.query.Query;

import java.util.ArrayList;

/**
 * One recorded gesture, from the first finger down to the last finger up.
 */
public class GestureEvent {
    public final View view;
    public final Query query;
    /**
     * Taken for the gesture as a whole; translators report its steps with this value.
     */
    public final String navHash;
    /**
     * Screen size in pixels. GestureTranslator divides positions by it to store fractions.
     */
    public final int screenWidth;
    public final int screenHeight;
    /** The most pointers seen at once. */
    public int pointerCount;
    /** Milliseconds from the first touch to the last. */
    public long duration;
    /**
     * Kept in the order received; each touch's duration counts from the one before it, so order
     * matters.
     */
    public final ArrayList<GestureTouch> touches = new ArrayList<GestureTouch>();

    public GestureEvent(View view, Query query, String navHash, int screenWidth, int screenHeight) {
        this.view = view;
        this.query = query;
        this.navHash = navHash;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }
}
