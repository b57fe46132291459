// Stand-in for the generator runtime com.calnelor.ultraman.bocp.gen (not served).
package com.calnelor.ultraman.bocp.gen.util;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

public final class ObjectCopyUtils {

    private ObjectCopyUtils() {
    }

    /**
     * Copies the readable properties of source onto the writable ones of target, leaving out the
     * source's nulls when ignoreNull; returns target.
     */
    public static Object copyProperties(Object source, Object target, boolean ignoreNull) {
        BeanWrapper from = new BeanWrapperImpl(source);
        BeanWrapper to = new BeanWrapperImpl(target);
        for (java.beans.PropertyDescriptor pd : from.getPropertyDescriptors()) {
            String name = pd.getName();
            if (!from.isReadableProperty(name) || !to.isWritableProperty(name)) {
                continue;
            }
            Object value = from.getPropertyValue(name);
            if (value != null || !ignoreNull) {
                to.setPropertyValue(name, value);
            }
        }
        return target;
    }
}
