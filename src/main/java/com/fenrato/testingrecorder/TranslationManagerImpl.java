/*
 * Routes recorded gesture and key events to an ordered chain of translators, each of which may
 * turn an event into a JSON descriptor. The constructor builds the chain once and hands every
 * translator the same internal callback, which forwards recorded descriptors to whatever callback
 * setCallback last stored. Each translate method offers the event to the translators in list order
 * and stops at the first one that returns true, logging and skipping any that throws.
 * cleanTranslatorResources visits every translator without stopping early.
 */
package com.fenrato.testingrecorder;

import android.util.Log;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testingrecorder.gestures.GestureEvent;
import com.fenrato.testingrecorder.gestures.KeyPressEvent;
import com.fenrato.testingrecorder.translators.GestureTranslator;
import com.fenrato.testingrecorder.translators.ITranslatorCallback;
import com.fenrato.testingrecorder.translators.PressHardwareKeyTranslator;
import com.fenrato.testingrecorder.translators.SelectRowTranslator;
import com.fenrato.testingrecorder.translators.SetDateTranslator;
import com.fenrato.testingrecorder.translators.SetTextTranslator;
import com.fenrato.testingrecorder.translators.SetValueTranslator;
import com.fenrato.testingrecorder.translators.TapTranslator;
import com.fenrato.testingrecorder.translators.ToggleTranslator;
import com.fenrato.testingrecorder.translators.TranslatorBase;
import com.fenrato.testingrecorder.translators.ZoomTranslator;

import java.util.ArrayList;

import org.json.JSONObject;

class TranslationManagerImpl implements TranslationManager {

    private DependencyProvider dependencyProvider;

    /**
     * Initializes before appending, so a translator already has its callback and provider when any
     * event reaches it; its position in the list fixes its priority.
     */
    private void addTranslator(TranslatorBase translator) {
        translator.initialize(translatorCallback, dependencyProvider);
        translators.add(translator);
    }

    /**
     * Field initializers run before the constructor body, so this list and translatorCallback
     * already exist when the constructor calls addTranslator, even though they are declared below
     * it.
     */
    private ArrayList<TranslatorBase> translators = new ArrayList<TranslatorBase>();

    public TranslationManagerImpl(DependencyProvider dependencyProvider) {
        this.dependencyProvider = dependencyProvider;
        // Registration order is dispatch priority. While SelectRowTranslator has a list hooked,
        // its handleGestureFinish returns true, so a short one-finger tap on a list row ends
        // dispatch there and TapTranslator, registered later, never reports it.
        addTranslator(new SetDateTranslator());
        addTranslator(new SelectRowTranslator());

        addTranslator(new SetValueTranslator());
        addTranslator(new SetTextTranslator());
        addTranslator(new ZoomTranslator());
        addTranslator(new ToggleTranslator());
        addTranslator(new TapTranslator());
        addTranslator(new GestureTranslator());
        addTranslator(new PressHardwareKeyTranslator());
    }

    /**
     * May be null; it is read on every report, so descriptors reported after setCallback go to the
     * new target.
     */
    private ITranslatorCallback customCallback;

    @Override
    public void setCallback(ITranslatorCallback callback) {
        customCallback = callback;
    }

    /**
     * A fixed adapter given to each translator at construction, which lets setCallback change the
     * destination without re-initializing translators; while no custom callback is set,
     * descriptors are discarded.
     */
    private ITranslatorCallback translatorCallback = new ITranslatorCallback() {
        @Override
        public void recordDescriptor(JSONObject descriptor, String navHash) {
            if (customCallback != null) {
                customCallback.recordDescriptor(descriptor, navHash);
            }
        }
    };

    @Override
    public void translateStartGestureEvent(GestureEvent gestureEvent) {
        for (TranslatorBase translator : translators) {
            boolean ret = false;
            // A throwing translator counts as not handling the event, so dispatch moves on to the
            // next translator instead of aborting.
            try {
                ret = translator.handleGestureStart(gestureEvent);
            } catch (Exception ex) {
                Log.i("recorder", "translateStartGestureEvent error " + ex);
            }
            if (ret) {
                break; // report the first hit.
            }
        }
    }

    @Override
    public void translateFinishGestureEvent(GestureEvent gestureEvent) {
        for (TranslatorBase translator : translators) {
            boolean ret = false;
            try {
                ret = translator.handleGestureFinish(gestureEvent);
            } catch (Exception ex) {
                Log.i("recorder", "translateFinishGestureEvent error " + ex);
            }
            if (ret) {
                break; // report the first hit.
            }
        }
    }

    @Override
    public void translateKeyDownEvent(KeyPressEvent keyEvent) {
        for (TranslatorBase translator : translators) {
            boolean ret = false;
            try {
                ret = translator.handleKeyDown(keyEvent);
            } catch (Exception ex) {
                Log.i("recorder", "translateKeyDownEvent error " + ex);
            }
            if (ret) {
                break; // report the first hit.
            }
        }
    }

    @Override
    public void translateKeyUpEvent(KeyPressEvent keyEvent) {
        for (TranslatorBase translator : translators) {
            boolean ret = false;
            try {
                ret = translator.handleKeyUp(keyEvent);
            } catch (Exception ex) {
                Log.i("recorder", "translateKeyUpEvent error " + ex);
            }
            if (ret) {
                break; // report the first hit.
            }
        }
    }

    @Override
    public void cleanTranslatorResources() {
        // Unlike the translate methods, this never breaks out of the loop, so every translator
        // gets to release what it holds even if an earlier one throws.
        for (TranslatorBase translator : translators) {
            try {
                translator.cleanResources();
            } catch (Exception ex) {
                Log.i("recorder", "cleanTranslatorResources error " + ex);
            }
        }
    }
}
