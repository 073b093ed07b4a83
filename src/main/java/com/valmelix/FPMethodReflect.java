package com.valmelix;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflective method calls of the wrapper. What the called method throws arrives wrapped in an
 * InvocationTargetException.
 */
public final class FPMethodReflect {
    private FPMethodReflect() {
    }

    public static Object invoke(Method method, Object receiver, Object... args) throws IllegalAccessException, InvocationTargetException {
        return method.invoke(receiver, args);
    }
}
