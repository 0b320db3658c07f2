package com.fenrato.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.fenrato.stubs.ExecutionAgentStub;
import com.fenrato.testingextension.MobileTestingInstrumentation;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The host's part: what the platform does to start the extension inside the app under test, and
 * a person's touches on the app's window.
 */
public final class Host {

    /**
     * Not instantiable.
     */
    private Host() {
    }

    /**
     * Like Runnable, but it may throw checked exceptions, which offMain throws again on the
     * caller.
     */
    public interface Action {
        void run() throws Exception;
    }

    /**
     * Registers the agent stand-in, creates the instrumentation, runs Android's hidden init on it
     * as the platform does, calls onCreate and waits until it has connected to the agent.
     */
    public static MobileTestingInstrumentation start(Application application, ExecutionAgentStub agent) throws Exception {
        MobileTestingInstrumentation instrumentation = new MobileTestingInstrumentation();
        Class<?> activityThread = Class.forName("android.app.ActivityThread");
        Method init = null;
        // Matched by name and parameter count only; if several init methods had six parameters,
        // the last one found would be used.
        for (Method method : Instrumentation.class.getDeclaredMethods()) {
            if (method.getName().equals("init") && method.getParameterTypes().length == 6) {
                init = method;
            }
        }
        init.setAccessible(true);
        // The app is both the instrumentation's context and the target context; ActivityWatcher
        // takes the application from the target context.
        init.invoke(instrumentation, activityThread.getMethod("currentActivityThread").invoke(null), application, application,
                new ComponentName(application, MobileTestingInstrumentation.class), null, null);
        instrumentation.onCreate(new Bundle());
        // Connecting may finish after onCreate returns; waiting here lets the caller use the agent
        // at once.
        agent.awaitConnected();
        return instrumentation;
    }

    /**
     * A person's touch on the window: one MotionEvent to the decor view, at window coordinates.
     */
    public static void touch(View decorView, long downTime, int action, float[]... pointers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers.length];
        for (int i = 0; i < pointers.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids run 0..n-1 in argument order; each float[] is {x, y}.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers[i][0];
            coords[i].y = pointers[i][1];
        }
        // After coords: metaState, buttonState, xPrecision 1, yPrecision 1, deviceId, edgeFlags,
        // source and flags.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, pointers.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        decorView.dispatchTouchEvent(event);
        // The event is not used after dispatch, so it goes back to the pool.
        event.recycle();
    }

    /**
     * A person's short tap on the center of a view, then 100 ms for the app and the recorder to
     * finish the gesture.
     */
    public static void tap(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // A 200x80 view at (40, 100) gives the center (140, 140).
        float[] center = {location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f};
        // Down and up share this downTime, which makes them one gesture.
        long downTime = SystemClock.uptimeMillis();
        touch(view.getRootView(), downTime, MotionEvent.ACTION_DOWN, center);
        // The finger stays down 20 ms, well short of a long press.
        idle(20);
        touch(view.getRootView(), downTime, MotionEvent.ACTION_UP, center);
        idle(100);
    }

    /**
     * Lets time pass on the main looper.
     */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Runs the action on another thread, as an in-process API caller does, while the main looper
     * runs.
     */
    public static void offMain(final Action action) throws Exception {
        final AtomicReference<Exception> failure = new AtomicReference<Exception>();
        Thread thread = new Thread(() -> {
            try {
                action.run();
            } catch (Exception ex) {
                failure.set(ex);
            }
        });
        thread.start();
        // Joining 2 ms at a time keeps the main looper advancing in 10 ms steps until the thread
        // ends. A plain join would stop the looper the action may wait on.
        while (thread.isAlive()) {
            idle(10);
            thread.join(2);
        }
        // The action's exception is thrown again only after its thread has ended.
        if (failure.get() != null) {
            throw failure.get();
        }
    }
}
