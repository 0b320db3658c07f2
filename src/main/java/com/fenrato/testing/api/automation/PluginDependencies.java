/*
 * Registers a factory callback on a shared DependencyProvider for each automation interface,
 * pairing it with its implementation class. Every callback except the JsonFormatter one passes
 * that same provider into the implementation's constructor, so the implementation can fetch its
 * own collaborators through getSingleton. ElementAutomationImpl and GestureAutomationImpl are
 * package-private, so code outside this package reaches them only through these interface
 * mappings.
 */
package com.fenrato.testing.api.automation;

import com.fenrato.testing.DependencyProvider;

/**
 * Class that wraps the implementation of mapping specific interfaces with their implementation.
 *
 */
public class PluginDependencies {

    /* Not instantiable */
    private PluginDependencies() {
    }

    /**
     * The parameter is final because each anonymous callback captures it and hands it to the
     * implementation it builds.
     */
    public static void initializeDependencyProvider(final DependencyProvider dependencyProvider) {
        // JsonFormatterImpl takes no provider. ElementAutomationImpl fetches the JsonFormatter
        // singleton in its constructor and stores it in a static field, so every
        // ElementAutomationImpl instance uses the formatter from the most recent construction.
        dependencyProvider.addSingletonMapping(JsonFormatter.class, new DependencyProvider.Callback<JsonFormatter>() {

            @Override
            public JsonFormatter get() {
                return new JsonFormatterImpl();
            }

        });

        dependencyProvider.addSingletonMapping(DateAutomation.class, new DependencyProvider.Callback<DateAutomation>() {

            @Override
            public DateAutomation get() {
                return new DateAutomationImpl(dependencyProvider);
            }

        });

        dependencyProvider.addSingletonMapping(GestureAutomation.class, new DependencyProvider.Callback<GestureAutomation>() {

            @Override
            public GestureAutomation get() {
                // GestureAutomationImpl resolves AnnotationService and ThreadUtils in its
                // constructor; neither is mapped by this method, so the provider must already hold
                // them when this callback runs.
                return new GestureAutomationImpl(dependencyProvider);
            }

        });

        dependencyProvider.addSingletonMapping(PropertyAutomation.class, new DependencyProvider.Callback<PropertyAutomation>() {

            @Override
            public PropertyAutomation get() {
                return new PropertyAutomationImpl(dependencyProvider);
            }

        });

        dependencyProvider.addSingletonMapping(TextAutomation.class, new DependencyProvider.Callback<TextAutomation>() {

            @Override
            public TextAutomation get() {
                return new TextAutomationImpl(dependencyProvider);
            }

        });

        dependencyProvider.addSingletonMapping(ToggleAutomation.class, new DependencyProvider.Callback<ToggleAutomation>() {

            @Override
            public ToggleAutomation get() {
                return new ToggleAutomationImpl(dependencyProvider);
            }

        });

        dependencyProvider.addSingletonMapping(NumberValueAutomation.class, new DependencyProvider.Callback<NumberValueAutomation>() {

            @Override
            public NumberValueAutomation get() {
                return new NumberValueAutomationImpl(dependencyProvider);
            }

        });

        dependencyProvider.addSingletonMapping(SelectAutomation.class, new DependencyProvider.Callback<SelectAutomation>() {

            @Override
            public SelectAutomation get() {
                return new SelectAutomationImpl(dependencyProvider);
            }

        });

        dependencyProvider.addSingletonMapping(ElementAutomation.class, new DependencyProvider.Callback<ElementAutomation>() {

            @Override
            public ElementAutomation get() {
                // Besides JsonFormatter, ElementAutomationImpl looks up NavHashGenerator at
                // construction and ActivityWatcher on each getElements or findViewByIdentifier
                // call; this method maps neither of them.
                return new ElementAutomationImpl(dependencyProvider);
            }

        });

        dependencyProvider.addSingletonMapping(MotionEventAutomation.class, new DependencyProvider.Callback<MotionEventAutomation>() {

            @Override
            public MotionEventAutomation get() {
                return new MotionEventAutomationImpl(dependencyProvider);
            }

        });

        dependencyProvider.addSingletonMapping(ScrollAutomation.class, new DependencyProvider.Callback<ScrollAutomation>() {

            @Override
            public ScrollAutomation get() {
                return new ScrollAutomationImpl(dependencyProvider);
            }

        });
    }
}
