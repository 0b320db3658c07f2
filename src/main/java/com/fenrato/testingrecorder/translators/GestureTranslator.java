/*
 * Turns a finished gesture into a GestureDescriptor whose touches array mirrors the event's
 * touches. Each touch becomes its duration, its raw action and a list of pointers, whose x and y
 * are divided by the screen width and height. The descriptor's query is the one recorded with the
 * gesture, and it is reported under the gesture's nav hash. It claims every gesture that reaches
 * it unless building the JSON throws.
 */
package com.fenrato.testingrecorder.translators;

import android.util.Log;

import com.fenrato.testingextension.automation.descriptors.GestureDescriptor;
import com.fenrato.testingrecorder.gestures.GestureEvent;
import com.fenrato.testingrecorder.gestures.GestureTouch;
import com.fenrato.testingrecorder.gestures.PointerTouch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records any gesture that no earlier translator claimed (a swipe, a drag, a long press, a
 * rotation) as its touches, with positions as fractions of the screen size.
 */
public class GestureTranslator extends TranslatorBase {

    @Override
    public boolean handleGestureFinish(GestureEvent gestureEvent) {
        JSONArray touches = new JSONArray();
        try {
            for (GestureTouch touch : gestureEvent.touches) {
                JSONArray pointers = new JSONArray();
                for (PointerTouch pointer : touch.pointers) {
                    JSONObject json = new JSONObject();
                    // A pointer at x 540 on a 1080 pixel wide screen gives 0.5. The pointer index
                    // is not written, so pointers are told apart only by their order in the list.
                    json.put("x", (double) pointer.x / gestureEvent.screenWidth);
                    json.put("y", (double) pointer.y / gestureEvent.screenHeight);
                    pointers.put(json);
                }
                JSONObject json = new JSONObject();
                json.put("duration", touch.duration);
                json.put("action", touch.action);
                json.put("pointers", pointers);
                touches.put(json);
            }
        } catch (JSONException ex) {
            Log.i("recorder", "GestureTranslator error " + ex);
            // Returning false leaves the gesture unclaimed, and nothing is reported.
            return false;
        }

        Log.i("recorder", "GestureTranslator touches: " + touches.length());
        GestureDescriptor descriptor = new GestureDescriptor(dependencyProvider);
        descriptor.setJsonQuery(gestureEvent.query);
        descriptor.setTouches(touches);
        reportDescriptor(descriptor, gestureEvent.navHash);
        return true;
    }
}
