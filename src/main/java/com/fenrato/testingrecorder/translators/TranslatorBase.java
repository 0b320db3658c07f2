package com.fenrato.testingrecorder.translators;

import android.util.Log;
import android.view.View;
import android.view.ViewParent;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.api.ActivityWatcher;
import com.fenrato.testing.api.NavHashGenerator;
import com.fenrato.testing.api.query.Query;
import com.fenrato.testing.api.query.QueryBuilder;
import com.fenrato.testing.serialization.JSONCoder;
import com.fenrato.testingextension.HandlesCommand;
import com.fenrato.testingextension.automation.Descriptor;
import com.fenrato.testingrecorder.gestures.GestureEvent;
import com.fenrato.testingrecorder.gestures.KeyPressEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the translators. Each handler returns true when it claims the event, which stops the
 * event from reaching the translators after it; by default nothing is claimed.
 */
public abstract class TranslatorBase {
    /**
     * Null until initialize is called; every helper below needs it.
     */
    protected DependencyProvider dependencyProvider;
    private ITranslatorCallback callback;

    public void initialize(ITranslatorCallback callback, DependencyProvider dependencyProvider) {
        this.callback = callback;
        this.dependencyProvider = dependencyProvider;
    }

    public boolean handleGestureStart(GestureEvent gestureEvent) {
        return false;
    }

    public boolean handleGestureFinish(GestureEvent gestureEvent) {
        return false;
    }

    public boolean handleKeyDown(KeyPressEvent keyEvent) {
        return false;
    }

    public boolean handleKeyUp(KeyPressEvent keyEvent) {
        return false;
    }

    /**
     * Forgets any state kept between events.
     */
    public void cleanResources() {
    }

    /**
     * Sends {"cmd": command of the descriptor, "params": its encoded fields}, so the step can be
     * sent back as a command.
     */
    protected void reportDescriptor(Descriptor descriptor, String navHash) {
        JSONCoder jsonCoder = new JSONCoder();
        // params holds every field encodeWithJsonCoder writes, including those its superclasses
        // write.
        descriptor.encodeWithJsonCoder(jsonCoder);
        JSONObject json = new JSONObject();
        try {
            // Every descriptor passed here must carry @HandlesCommand, whose value becomes the
            // command name.
            json.put("cmd", descriptor.getClass().getAnnotation(HandlesCommand.class).value());
            json.put("params", jsonCoder.getJSONObject());
        } catch (JSONException ex) {
            Log.i("recorder", "reportDescriptor error " + ex);
            // On failure the step is only logged and never reaches the callback.
            return;
        }
        // The callback must have been set by initialize.
        callback.recordDescriptor(json, navHash);
    }

    protected Query buildQueryForView(View view) {
        return dependencyProvider.getSingleton(QueryBuilder.class).buildQueryForView(view);
    }

    protected String generateNavHash() {
        ActivityWatcher activityWatcher = dependencyProvider.getSingleton(ActivityWatcher.class);
        // Reflects the activity current when the step is reported. Translators that have a
        // GestureEvent pass its navHash instead.
        return dependencyProvider.getSingleton(NavHashGenerator.class).generate(activityWatcher.getCurrentActivity());
    }

    /**
     * @return the view itself or one of its next depth ancestors that is a clazz, or null
     */
    protected <T> T findControlOrParent(View view, Class<T> clazz, int depth) {
        // Checks depth + 1 views: depth 0 checks only the view, and depth 1 checks the view and
        // its parent.
        for (int i = 0; view != null && i <= depth; i++) {
            if (clazz.isInstance(view)) {
                return clazz.cast(view);
            }
            ViewParent parent = view.getParent();
            // The search stops at a parent that is not a View, such as the parent of a window's
            // root view.
            view = parent instanceof View ? (View) parent : null;
        }
        return null;
    }
}
