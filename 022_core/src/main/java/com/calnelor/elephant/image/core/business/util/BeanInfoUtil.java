package com.calnelor.elephant.image.core.business.util;

import java.lang.reflect.Method;
import java.util.Arrays;

/** Calls a one-argument method of a bean by name (a setter, e.g. "setInvoiceNo"). */
public final class BeanInfoUtil {

    private BeanInfoUtil() {
    }

    /**
     * Calls methodName of target, declared on clazz, with value; the method is the first of that
     * name taking one parameter the value fits (null fits any). A missing method does nothing.
     */
    public static void invoke(Object target, String methodName, Object value, Class<?> clazz) {
        // getMethods lists public methods only, inherited ones included, in no fixed order. When
        // several overloads of that name fit the value, which one runs is not fixed.
        Method method = Arrays.stream(clazz.getMethods())
                .filter(m -> m.getName().equals(methodName) && m.getParameterCount() == 1)
                .filter(m -> value == null || org.springframework.util.ClassUtils.isAssignableValue(m.getParameterTypes()[0], value))
                .findFirst().orElse(null);
        // A method that is missing or doesn't fit is skipped without notice, so a misspelt name
        // just leaves the field unset.
        if (method == null) {
            return;
        }
        try {
            // target must be an instance of clazz, or invoke throws IllegalArgumentException,
            // which passes through unwrapped.
            method.invoke(target, value);
        } catch (ReflectiveOperationException e) {
            // This catches IllegalAccessException and InvocationTargetException. An exception
            // thrown by the setter itself arrives as the cause of this one, inside the
            // InvocationTargetException.
            throw new IllegalStateException(methodName + " of " + clazz.getSimpleName(), e);
        }
    }
}
