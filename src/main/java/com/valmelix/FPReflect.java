package com.valmelix;

import java.lang.reflect.Method;

/**
 * Reflection entry points of the wrapper: classes are looked up through the app's class loader.
 */
public final class FPReflect {
    private FPReflect() {
    }

    public static Class<?> forName(String className) throws ClassNotFoundException {
        return Class.forName(className, true, FPReflect.class.getClassLoader());
    }

    public static Method getMethod(Class<?> cls, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        return cls.getMethod(name, parameterTypes);
    }

    public static String getName(Class<?> cls) {
        return cls.getName();
    }
}
