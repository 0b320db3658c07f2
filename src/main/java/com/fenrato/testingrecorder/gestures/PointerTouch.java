package com.fenrato.testingrecorder.gestures;

/**
 * Where one pointer of a touch event was, in window coordinates.
 */
public class PointerTouch {
    public final float x;
    public final float y;
    /**
     * The pointer's index within its touch event. GestureTranslator does not write it out.
     */
    public final int index;

    public PointerTouch(float x, float y, int index) {
        this.x = x;
        this.y = y;
        this.index = index;
    }
}
