/*
 * Feeds recorded gestures and keys to translators, giving each gesture's start and finish and each
 * key's down and up as separate calls. Descriptors leave through the callback given to
 * setCallback, and cleanTranslatorResources drops state kept between events.
 */
package com.fenrato.testingrecorder;

import com.fenrato.testingrecorder.gestures.GestureEvent;
import com.fenrato.testingrecorder.gestures.KeyPressEvent;
import com.fenrato.testingrecorder.translators.ITranslatorCallback;

/**
 * Turns recorded gestures and keys into descriptors.
 */
public interface TranslationManager {

    void setCallback(ITranslatorCallback callback);

    void translateStartGestureEvent(GestureEvent gestureEvent);

    void translateFinishGestureEvent(GestureEvent gestureEvent);

    void translateKeyDownEvent(KeyPressEvent keyEvent);

    void translateKeyUpEvent(KeyPressEvent keyEvent);

    void cleanTranslatorResources();
}
