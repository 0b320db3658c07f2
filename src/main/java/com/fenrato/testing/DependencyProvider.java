package com.fenrato.testing;

import java.util.HashMap;

/**
 * Maps interfaces to the callbacks that create their implementations. A singleton is created
 * once, on first request; its callback may itself ask for other singletons.
 */
public class DependencyProvider {

    /**
     * Creates one implementation of a mapped type.
     */
    public interface Callback<T> {
        T get();
    }

    /**
     * Keyed by the exact class; subtypes and supertypes are not looked up.
     */
    private final HashMap<Class<?>, Callback<?>> mCallbacks = new HashMap<Class<?>, Callback<?>>();
    private final HashMap<Class<?>, Object> mSingletons = new HashMap<Class<?>, Object>();

    /**
     * A later mapping replaces the callback for that class, but a singleton already created stays.
     */
    public synchronized <T> void addSingletonMapping(Class<T> clazz, Callback<T> callback) {
        mCallbacks.put(clazz, callback);
    }

    /**
     * Returns the one instance of the type, creating it through its callback on the first call.
     */
    public synchronized <T> T getSingleton(Class<T> clazz) {
        // The lock is held while the instance is created, so concurrent first requests get one
        // instance. A callback that asks for other singletons re-enters on the same thread.
        Object instance = mSingletons.get(clazz);
        if (instance == null) {
            instance = get(clazz);
            mSingletons.put(clazz, instance);
        }
        return clazz.cast(instance);
    }

    /**
     * Returns a new instance from the type's callback on each call.
     */
    public synchronized <T> T get(Class<T> clazz) {
        Callback<?> callback = mCallbacks.get(clazz);
        if (callback == null) {
            throw new IllegalStateException("No mapping for " + clazz.getName());
        }
        // A callback that returns another type fails here with ClassCastException.
        return clazz.cast(callback.get());
    }
}
