/*
 * Wraps one platform key event so translators receive it as a single value.
 */
package com.fenrato.testingrecorder.gestures;

import android.view.KeyEvent;

/**
 * One recorded key event.
 */
public class KeyPressEvent {
    public final KeyEvent keyEvent;

    public KeyPressEvent(KeyEvent keyEvent) {
        this.keyEvent = keyEvent;
    }
}
