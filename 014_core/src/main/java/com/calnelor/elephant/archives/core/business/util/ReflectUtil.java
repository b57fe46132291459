package com.calnelor.elephant.archives.core.business.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.springframework.util.ReflectionUtils;

/**
 * Reflection helpers that reach non-public members.
 */
public final class ReflectUtil {

    private ReflectUtil() {
    }

    public static <T> T newInstance(Class<T> type) {
        try {
            // The class needs a no-argument constructor. It is not made accessible, so a private
            // one also ends in the IllegalStateException.
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + type, e);
        }
    }

    /** Calls the no-argument method of that name, wherever in the class hierarchy it is declared. */
    public static Object invoke(Object target, String methodName) {
        // Only a method with no parameters matches, and superclasses are searched too.
        Method method = ReflectionUtils.findMethod(target.getClass(), methodName);
        if (method == null) {
            throw new IllegalArgumentException("no method " + methodName + " on " + target.getClass());
        }
        ReflectionUtils.makeAccessible(method);
        // Spring rethrows any exception from the method unchecked.
        return ReflectionUtils.invokeMethod(method, target);
    }

    /** Sets the field of that name, even a private or final one. */
    public static void setPropertyForce(Object target, String fieldName, Object value) {
        Field field = ReflectionUtils.findField(target.getClass(), fieldName);
        if (field == null) {
            throw new IllegalArgumentException("no field " + fieldName + " on " + target.getClass());
        }
        ReflectionUtils.makeAccessible(field);
        // The value must suit the field's type, or setField throws IllegalArgumentException.
        ReflectionUtils.setField(field, target, value);
    }
}
