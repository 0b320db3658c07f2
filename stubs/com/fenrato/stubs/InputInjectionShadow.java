/*
 * Stand-in for the device's input dispatch. Robolectric drops the events that
 * Instrumentation.sendKeyDownUpSync injects; this shadow hands each one to Robolectric's
 * UiAutomation shadow on the main looper, as the window manager would deliver it, and waits.
 */
package com.fenrato.stubs;

import android.hardware.input.InputManagerGlobal;
import android.os.Handler;
import android.os.Looper;
import android.view.InputEvent;

import java.util.concurrent.CountDownLatch;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.shadows.ShadowUiAutomation;

@Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
public class InputInjectionShadow extends ShadowInputManagerGlobal {

    @Implementation
    protected boolean injectInputEvent(final InputEvent event, int mode) {
        // The mode is ignored and this always waits, unlike Android, whose async mode returns
        // without waiting.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return ShadowUiAutomation.injectInputEvent(event);
        }
        final boolean[] injected = new boolean[1];
        final CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                injected[0] = ShadowUiAutomation.injectInputEvent(event);
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        return injected[0];
    }
}
