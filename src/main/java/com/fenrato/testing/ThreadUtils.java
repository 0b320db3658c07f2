package com.fenrato.testing;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * Thread helpers for code that runs both on the UI thread and on command threads.
 */
public class ThreadUtils {

    public boolean executingOnUIThread() {
        // A thread with no looper gets false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public void postToBackgroundThread(Runnable runnable) {
        new Thread(runnable).start();
    }

    public void sleep(int ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    /**
     * Runs the runnable on the main looper and waits until it has run. On the UI thread it runs at
     * once. A RuntimeException thrown by the runnable is thrown again on the waiting thread.
     */
    public void runOnUIThread(final Runnable runnable) {
        if (executingOnUIThread()) {
            // Run inline, because posting and then waiting on the UI thread would wait forever.
            runnable.run();
            return;
        }

        final CountDownLatch done = new CountDownLatch(1);
        // An array lets the posted runnable hand the exception back; the latch makes it visible to
        // the waiting thread.
        final RuntimeException[] thrown = new RuntimeException[1];
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (RuntimeException ex) {
                    thrown[0] = ex;
                } finally {
                    // In finally, so the waiting caller is released even when the runnable throws.
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException ex) {
            // Stops waiting and keeps the interrupt status. The runnable may still run later.
            Thread.currentThread().interrupt();
        }
        if (thrown[0] != null) {
            throw thrown[0];
        }
    }
}
