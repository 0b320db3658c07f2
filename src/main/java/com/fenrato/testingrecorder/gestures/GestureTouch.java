package com.fenrato.testingrecorder.gestures;

import java.util.ArrayList;

/**
 * One touch event of a gesture: its pointers, its raw action and the time since the touch before.
 */
public class GestureTouch {
    public final long duration;
    public final ArrayList<PointerTouch> pointers;
    /**
     * Stored as given, and written to JSON unchanged by GestureTranslator.
     */
    public final int action;

    public GestureTouch(long duration, ArrayList<PointerTouch> pointers, int action) {
        this.duration = duration;
        this.pointers = pointers;
        this.action = action;
    }
}
