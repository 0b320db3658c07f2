/*
 * Tracks one text field at a time. A gesture start first reports the previous field's text if it
 * changed, then picks up the touched view or its parent if it is an EditText and saves that
 * field's text. Key downs are claimed while that field has focus and the key prints or deletes;
 * any other key down first flushes a changed text. Cleanup flushes as well. Gesture starts are
 * never claimed, so later translators still see the touch.
 */
package com.fenrato.testingrecorder.translators;

import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;

import com.fenrato.testingextension.automation.descriptors.SetTextDescriptor;
import com.fenrato.testingrecorder.gestures.GestureEvent;
import com.fenrato.testingrecorder.gestures.KeyPressEvent;

/**
 * Remembers the text field a person touched and records its new text when a later event, or the
 * end of recording, finds it changed. Typing into the field is claimed, so it is not recorded as
 * key presses.
 */
public class SetTextTranslator extends TranslatorBase {
    private EditText editText;
    /**
     * The text last seen or reported, used as the baseline for the next comparison.
     */
    private String text;

    @Override
    public boolean handleGestureStart(GestureEvent gestureEvent) {
        reportChangedText();
        // Depth 1 covers the touched view and its direct parent only.
        editText = findControlOrParent(gestureEvent.view, EditText.class, 1);
        if (editText != null) {
            text = editText.getText().toString();
        }
        return false;
    }

    @Override
    public boolean handleKeyDown(KeyPressEvent keyEvent) {
        if (isTyping(keyEvent.keyEvent)) {
            return true;
        }
        reportChangedText();
        return false;
    }

    @Override
    public boolean handleKeyUp(KeyPressEvent keyEvent) {
        // Key ups are claimed by the same test as key downs, so a typed key is not recorded as a
        // key press at either end.
        return isTyping(keyEvent.keyEvent);
    }

    @Override
    public void cleanResources() {
        reportChangedText();
        editText = null;
    }

    private boolean isTyping(KeyEvent keyEvent) {
        return editText != null && editText.hasFocus()
                && (keyEvent.isPrintingKey() || keyEvent.getKeyCode() == KeyEvent.KEYCODE_DEL);
    }

    private void reportChangedText() {
        if (editText == null || editText.getText().toString().equals(text)) {
            return;
        }
        // Updated before reporting, so the same change is not reported twice, for example once by
        // a key down and again by cleanup.
        text = editText.getText().toString();
        Log.i("recorder", "SetTextTranslator text: " + text);
        SetTextDescriptor descriptor = new SetTextDescriptor(dependencyProvider);
        descriptor.setJsonQuery(buildQueryForView(editText));
        descriptor.setText(text);
        reportDescriptor(descriptor, generateNavHash());
    }
}
