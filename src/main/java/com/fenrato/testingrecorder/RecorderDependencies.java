/*
 * Registers factories for the recorder's two singletons in the dependency provider: the
 * translation manager and the recorder. Each factory builds its implementation with the same
 * provider it is registered in, so either implementation can look up further singletons through
 * it.
 */
package com.fenrato.testingrecorder;

import com.fenrato.testing.DependencyProvider;

/**
 * Maps the recorder's interfaces to their implementations.
 */
public class RecorderDependencies {

    /* Not instantiable */
    private RecorderDependencies() {
    }

    public static void initializeDependencyProvider(final DependencyProvider dependencyProvider) {
        dependencyProvider.addSingletonMapping(TranslationManager.class, new DependencyProvider.Callback<TranslationManager>() {

            @Override
            public TranslationManager get() {
                return new TranslationManagerImpl(dependencyProvider);
            }

        });

        dependencyProvider.addSingletonMapping(Recorder.class, new DependencyProvider.Callback<Recorder>() {

            @Override
            public Recorder get() {
                return new RecorderImpl(dependencyProvider);
            }

        });
    }
}
