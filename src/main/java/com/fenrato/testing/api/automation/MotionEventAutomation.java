package com.fenrato.testing.api.automation;

import android.view.View;

import org.json.JSONArray;

/**
 * Replays recorded touches.
 */
public interface MotionEventAutomation {

    /**
     * Dispatches one MotionEvent per touch, after the touch's pause.
     *
     * @param touches each {"duration": ms since the touch before, "action": MotionEvent action,
     *                "pointers": [{"x": .., "y": ..}]}, with x and y as fractions of the screen size
     */
    void replayTouches(View control, JSONArray touches);
}
