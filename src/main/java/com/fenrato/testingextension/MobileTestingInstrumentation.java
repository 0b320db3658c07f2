/*
 * Starts the extension inside the app under test. onCreate fills a DependencyProvider with
 * factories for the shared services, the manager, and the API, plugin and recorder modules, and
 * makes the activity watcher exist. It then calls start(), which runs onStart on a separate
 * instrumentation thread where the manager connects to the agent. getDependencyProvider returns
 * null until onCreate has run.
 */
package com.fenrato.testingextension;

import android.app.Instrumentation;
import android.os.Bundle;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.ReflectionUtils;
import com.fenrato.testing.SystemUtils;
import com.fenrato.testing.ThreadUtils;
import com.fenrato.testing.annotations.AnnotationService;
import com.fenrato.testing.api.ActivityWatcher;
import com.fenrato.testing.api.ApiDependencies;
import com.fenrato.testing.api.automation.PluginDependencies;
import com.fenrato.testingrecorder.RecorderDependencies;

/**
 * The extension's start: the platform runs it inside the app under test. It builds the
 * dependencies, watches the app's activities and connects to the execution agent.
 */
public class MobileTestingInstrumentation extends Instrumentation {
    private DependencyProvider mDependencyProvider;

    @Override
    public void onCreate(Bundle arguments) {
        super.onCreate(arguments);

        final DependencyProvider dependencyProvider = new DependencyProvider();
        dependencyProvider.addSingletonMapping(Instrumentation.class, new DependencyProvider.Callback<Instrumentation>() {

            @Override
            public Instrumentation get() {
                // Returns this very object, which AutomationManager relies on when it casts the
                // Instrumentation mapping back to MobileTestingInstrumentation.
                return MobileTestingInstrumentation.this;
            }

        });

        dependencyProvider.addSingletonMapping(ThreadUtils.class, new DependencyProvider.Callback<ThreadUtils>() {

            @Override
            public ThreadUtils get() {
                return new ThreadUtils();
            }

        });

        dependencyProvider.addSingletonMapping(SystemUtils.class, new DependencyProvider.Callback<SystemUtils>() {

            @Override
            public SystemUtils get() {
                return new SystemUtils();
            }

        });

        dependencyProvider.addSingletonMapping(ReflectionUtils.class, new DependencyProvider.Callback<ReflectionUtils>() {

            @Override
            public ReflectionUtils get() {
                return new ReflectionUtils();
            }

        });

        dependencyProvider.addSingletonMapping(AnnotationService.class, new DependencyProvider.Callback<AnnotationService>() {

            @Override
            public AnnotationService get() {
                // AnnotationService and AutomationManager are given the same provider, captured
                // through the final local because the field is not yet set.
                return new AnnotationService(dependencyProvider);
            }

        });

        dependencyProvider.addSingletonMapping(AutomationManager.class, new DependencyProvider.Callback<AutomationManager>() {

            @Override
            public AutomationManager get() {
                return new AutomationManager(dependencyProvider);
            }

        });

        ApiDependencies.initializeDependencyProvider(dependencyProvider);
        PluginDependencies.initializeDependencyProvider(dependencyProvider);
        RecorderDependencies.initializeDependencyProvider(dependencyProvider);
        // Assigned before start(), since onStart reads the field from the new thread.
        mDependencyProvider = dependencyProvider;

        // The watcher must be listening before the app's first activity is resumed.
        dependencyProvider.getSingleton(ActivityWatcher.class);

        // Instrumentation.start creates a new thread that calls onStart.
        start();
    }

    @Override
    public void onStart() {
        super.onStart();
        mDependencyProvider.getSingleton(AutomationManager.class).connect();
    }

    /**
     * The provider that in-process callers use to reach the API.
     */
    public DependencyProvider getDependencyProvider() {
        return mDependencyProvider;
    }
}
