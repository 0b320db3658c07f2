/*
 * Tracks the resumed activity of the app under test through lifecycle callbacks registered on its
 * Application, which it gets from the Instrumentation singleton. Only onActivityResumed acts: when
 * a different activity resumes, it stores that activity and notifies the listeners. Registration
 * happens in the constructor, so an activity that resumed earlier is seen only when it resumes
 * again.
 */
package com.fenrato.testing.api;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.os.Bundle;

import com.fenrato.testing.DependencyProvider;

import java.util.ArrayList;

/**
 * Follows the resumed activity of the app under test and tells its listeners when another one
 * comes to the front.
 */
public class ActivityWatcher {

    /**
     * Told when a different activity is resumed.
     */
    public interface ActivityChangeListener {
        /**
         * Called on the thread that delivers lifecycle callbacks.
         */
        void onActivityChange(ActivityWatcher sender, Activity newActivity);
    }

    private final ArrayList<ActivityChangeListener> mListeners = new ArrayList<ActivityChangeListener>();
    /**
     * Volatile so that command threads read the latest activity written by the lifecycle thread;
     * it stays null until the first resume after construction.
     */
    private volatile Activity mCurrentActivity;

    public ActivityWatcher(DependencyProvider dependencyProvider) {
        // Needs an Instrumentation mapping in the provider; otherwise getSingleton throws
        // IllegalStateException.
        Instrumentation instrumentation = dependencyProvider.getSingleton(Instrumentation.class);
        Application application = (Application) instrumentation.getTargetContext().getApplicationContext();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // When the same activity resumes again, no listener is notified.
                if (activity != mCurrentActivity) {
                    mCurrentActivity = activity;
                    // Iterates over a copy, so a listener that adds a listener during notification
                    // does not break the loop.
                    for (ActivityChangeListener listener : new ArrayList<ActivityChangeListener>(mListeners)) {
                        listener.onActivityChange(ActivityWatcher.this, activity);
                    }
                }
            }

            // The remaining callbacks do nothing, so getCurrentActivity keeps returning the last
            // resumed activity after it pauses or is destroyed.
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void addListener(ActivityChangeListener listener) {
        mListeners.add(listener);
    }
}
