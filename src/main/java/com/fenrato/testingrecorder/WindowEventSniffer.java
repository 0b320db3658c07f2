/*
 * Installs itself as a window's Window.Callback and passes each call on to the callback that was
 * there before, returning that callback's result unchanged. attach swaps this object in and
 * remembers both the window and the earlier callback; detach puts the earlier callback back.
 * Because every overridden method delegates, a subclass can override any of them, look at the
 * event and call super to keep the window behaving as before. The forwarding methods rely on
 * attach having run, since mCallback is set only there.
 */
package com.fenrato.testingrecorder;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;

/**
 * Stands in front of a window's callback and forwards every call to it, so that subclasses can
 * watch the window's events.
 */
public class WindowEventSniffer implements Window.Callback {
    /**
     * The window currently sniffed, or null when detached; detach checks it to know whether there
     * is a callback to restore.
     */
    private Window mWindow;
    /**
     * The callback the window had before attach; detach does not clear it.
     */
    private Window.Callback mCallback;

    /**
     * Puts this sniffer in front of the window's callback, leaving any window it was on first.
     */
    public void attach(Window window) {
        // Detaching first restores the previous window's callback, so attaching to a second window
        // doesn't leave the first one routed through this sniffer.
        detach();
        mWindow = window;
        // Read before setCallback; reading it afterwards would store this object itself, and every
        // call would then forward back to itself without end.
        mCallback = window.getCallback();
        window.setCallback(this);
    }

    /**
     * Gives the window its own callback back.
     */
    public void detach() {
        if (mWindow != null) {
            // Restores the saved callback unconditionally, so a callback set on the window after
            // attach is replaced as well.
            mWindow.setCallback(mCallback);
            // Cleared so that a second detach call does nothing.
            mWindow = null;
        }
    }

    /**
     * Null while not attached.
     */
    public Window getSniffedWin() {
        return mWindow;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Each forwarder returns the earlier callback's answer, so whether an event is consumed is
        // decided there, not here.
        return mCallback.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return mCallback.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Touch events pass through here; a subclass can watch them by overriding this method and
        // calling super.
        return mCallback.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return mCallback.dispatchTrackballEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return mCallback.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return mCallback.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        return mCallback.onCreatePanelView(featureId);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return mCallback.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return mCallback.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return mCallback.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return mCallback.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        mCallback.onWindowAttributesChanged(attrs);
    }

    @Override
    public void onContentChanged() {
        mCallback.onContentChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        mCallback.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onAttachedToWindow() {
        mCallback.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        mCallback.onDetachedFromWindow();
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        mCallback.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onSearchRequested() {
        return mCallback.onSearchRequested();
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return mCallback.onSearchRequested(searchEvent);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return mCallback.onWindowStartingActionMode(callback);
    }

    /**
     * Both overloads are forwarded separately, as the window may call either one.
     */
    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return mCallback.onWindowStartingActionMode(callback, type);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        mCallback.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        mCallback.onActionModeFinished(mode);
    }

    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
        mCallback.onProvideKeyboardShortcuts(data, menu, deviceId);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        mCallback.onPointerCaptureChanged(hasCapture);
    }
}
