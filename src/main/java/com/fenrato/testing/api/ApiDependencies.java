/*
 * Registers factories for the public API types on the provider; nothing is created here. Each
 * implementation is built on its first getSingleton. The callbacks capture the provider so
 * implementations can fetch their own dependencies; for example, ActivityWatcher needs an
 * Instrumentation mapping that is registered elsewhere.
 */
package com.fenrato.testing.api;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.api.query.QueryBuilder;

/**
 * Maps the public API's types to their implementations.
 */
public class ApiDependencies {

    /* Not instantiable */
    private ApiDependencies() {
    }

    /**
     * Mapping a type again replaces its callback, but a singleton that was already created stays
     * in use.
     */
    public static void initializeDependencyProvider(final DependencyProvider dependencyProvider) {
        dependencyProvider.addSingletonMapping(WebView.Builder.class, new DependencyProvider.Callback<WebView.Builder>() {

            @Override
            public WebView.Builder get() {
                return new WebView.BuilderImpl(dependencyProvider);
            }

        });

        dependencyProvider.addSingletonMapping(ActivityWatcher.class, new DependencyProvider.Callback<ActivityWatcher>() {

            @Override
            public ActivityWatcher get() {
                return new ActivityWatcher(dependencyProvider);
            }

        });

        dependencyProvider.addSingletonMapping(NavHashGenerator.class, new DependencyProvider.Callback<NavHashGenerator>() {

            @Override
            public NavHashGenerator get() {
                return new NavHashGenerator();
            }

        });

        dependencyProvider.addSingletonMapping(QueryBuilder.class, new DependencyProvider.Callback<QueryBuilder>() {

            @Override
            public QueryBuilder get() {
                return new QueryBuilder(dependencyProvider);
            }

        });
    }
}
