/*
 * Records a key when it comes up by passing its key code to a press-hardware-key descriptor,
 * reported under the nav hash of the current activity at that moment. Key downs are left to the
 * base class, which claims none, and every key up that reaches this translator is claimed.
 */
package com.fenrato.testingrecorder.translators;

import android.util.Log;

import com.fenrato.testingextension.automation.descriptors.PressHardwareKeyDescriptor;
import com.fenrato.testingrecorder.gestures.KeyPressEvent;

/**
 * Records each key that no earlier translator claimed, when it is released.
 */
public class PressHardwareKeyTranslator extends TranslatorBase {

    @Override
    public boolean handleKeyUp(KeyPressEvent keyEvent) {
        Log.i("recorder", "PressHardwareKeyTranslator key: " + keyEvent.keyEvent.getKeyCode());
        PressHardwareKeyDescriptor descriptor = new PressHardwareKeyDescriptor(dependencyProvider);
        descriptor.setKeyCode(keyEvent.keyEvent.getKeyCode());
        reportDescriptor(descriptor, generateNavHash());
        return true;
    }
}
