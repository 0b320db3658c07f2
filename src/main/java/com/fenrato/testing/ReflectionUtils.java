package com.fenrato.testing;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection lookups of members that the platform does not make public.
 */
public class ReflectionUtils {

    /**
     * Finds a no-argument method declared by the class or one of its superclasses, made
     * accessible.
     */
    public Method getMethod(Class<?> clazz, String name) throws NoSuchMethodException {
        // getDeclaredMethod sees private members of one class only, hence the walk up to Object.
        // The most derived match wins.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ex) {
                // look in the superclass
            }
        }
        // The message reads like "android.view.View.name".
        throw new NoSuchMethodException(clazz.getName() + "." + name);
    }

    public Field getDeclaredField(Class<?> clazz, String name) throws NoSuchFieldException {
        // Only this class is searched, not its superclasses, and the field is not made accessible.
        return clazz.getDeclaredField(name);
    }

    public Class<?> getClassWithName(String name) throws ClassNotFoundException {
        return Class.forName(name);
    }
}
