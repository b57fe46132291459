/*
 * Turns a bean into a map by reading its backing fields through reflection rather than its
 * getters. The keys are converted from lowerCamel to a chosen case format, and null values are
 * left out. LocalDateTime values become epoch milliseconds and List values are dropped.
 * getInstance returns one lazily created instance per thread context classloader. describe relies
 * on getPropertyObj, which uses getDeclaredFieldWithParent to walk the class hierarchy.
 * setPropertyWithParent performs the matching write through that same walk.
 */
package com.calnelor.elephant.archives.core.business.util;

import com.google.common.base.CaseFormat;
import com.google.common.base.Converter;
import com.google.common.collect.Maps;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.ContextClassLoaderLocal;
import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaProperty;
import org.apache.commons.beanutils.MethodUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeanUtilsBean3 extends BeanUtilsBean {

    private static final Logger log = LoggerFactory.getLogger(BeanUtilsBean3.class);

    /**
     * Per-classloader BeanUtilsBean instance cache.
     */
    private static final ContextClassLoaderLocal<BeanUtilsBean3> BEANS_BY_CLASSLOADER =
        new ContextClassLoaderLocal<BeanUtilsBean3>() {

            // Creates the instance for a classloader seen for the first time
            @Override
            protected BeanUtilsBean3 initialValue() {
                return new BeanUtilsBean3();
            }
        };

    /**
     * Return the configured instance for the currently configured
     * thread context classloader.
     * @return The instance.
     */
    public static BeanUtilsBean3 getInstance() {
        return BEANS_BY_CLASSLOADER.get();
    }

    /**
     * Builds the map from the bean's property names, but takes each value from a same-named field
     * via getPropertyObj. A property is therefore present only if a field backs it and that field
     * holds a value that is not null and not a List.
     */
    public Map<String, Object> describe(Object bean, CaseFormat caseFormat) {
        if (null == bean) {
            // A null bean yields an empty mutable map instead of an exception.
            return Maps.newHashMap();
        }
        Map<String, Object> description = Maps.newHashMap();
        // Property names are assumed to be lowerCamel; for example, LOWER_UNDERSCORE turns
        // "createTime" into "create_time".
        Converter<String, String> converter = CaseFormat.LOWER_CAMEL.converterTo(caseFormat);
        try {
            if (bean instanceof DynaBean) {
                DynaProperty[] descriptors = ((DynaBean) bean).getDynaClass().getDynaProperties();

                // Loop through each property of this DynaBean
                for (int i = 0; i < descriptors.length; i++) {
                    DynaProperty descriptor = descriptors[i];
                    String name = descriptor.getName();
                    // The DynaBean's property values are not used; the value comes from a declared
                    // Java field of the same name on the bean's class or its superclasses.
                    Object value = getPropertyObj(bean,name);
                    if (null != value) {
                        description.put(converter.convert(name), value);
                    }
                }
            } else {
                PropertyDescriptor[] descriptors = getPropertyUtils().getPropertyDescriptors(bean);
                Class<?> clazz = bean.getClass();
                for (int i = 0, size = descriptors.length; i < size; i++) {
                    PropertyDescriptor descriptor = descriptors[i];
                    String name = descriptor.getName();
                    // Skips the synthetic "class" property and any property without an accessible
                    // read method, even though the getter itself is never invoked.
                    if ("class".equals(name)
                        || MethodUtils.getAccessibleMethod(clazz, descriptor.getReadMethod()) == null) {
                        continue;
                    }
                    Object value = getPropertyObj(bean,name);
                    if (null != value) {
                        description.put(converter.convert(name), value);
                    }
                }
            }
            return description;
        } catch (Exception e) {
            // Any exception discards the entries collected so far, and the caller gets an empty
            // map.
            log.error("", e);
            return Maps.newHashMap();
        }
    }

    /**
     * Returns null for a missing field, for a List value, or on any reflection error. describe
     * treats each of these cases as "omit the key".
     */
    public Object getPropertyObj(Object bean, String name) {
        try {
            // When no class in the chain declares the field, field is null and the next line
            // throws. That exception is caught below, so the method returns null.
            Field field = getDeclaredFieldWithParent(bean,name);
            boolean bAccess = field.isAccessible();
            if (!bAccess) {
                field.setAccessible(true);
            }
            Object obj = field.get(bean);
            // Puts the accessible flag back to its previous state so the shared Field object stays
            // as it was.
            field.setAccessible(bAccess);

            // LocalDateTime 转为毫秒
            if (obj instanceof LocalDateTime) {
                return DateUtil.asTimeMils((LocalDateTime) obj);
            }

            // List 类型的字段不输出
            if (obj instanceof List) {
                return null;
            }
            return obj;
        } catch (Exception e) {
            log.debug("", e);
            return null;
        }
    }

    /**
     * Searches from the runtime class upward and stops before Object, returning the first
     * declaration found. A field that a subclass redeclares hides its parent's field. Returns null
     * when no class declares the name. A null object throws outside any try block.
     */
    public Field getDeclaredFieldWithParent(Object object, String fieldName) {
        Class<?> clazz = object.getClass();
        for (; clazz != Object.class; clazz = clazz.getSuperclass()) {
            try {
                return clazz.getDeclaredField(fieldName);
            } catch (Exception e) {
                log.debug("", e);
            }
        }
        return null;
    }

    /**
     * Unlike the lookup above, this loop does not stop after a successful set. Every class in the
     * chain that declares the name gets the value. Failures, such as a missing field or an
     * incompatible type, are only logged at debug level, so the caller gets no signal.
     */
    public void setPropertyWithParent(Object object, String fieldName, Object value) {
        Class<?> clazz = object.getClass();
        for (; clazz != Object.class; clazz = clazz.getSuperclass()) {
            try {
                Field field = clazz.getDeclaredField(fieldName);
                boolean bAccess = field.isAccessible();
                if (!bAccess) {
                    field.setAccessible(true);
                }
                field.set(object, value);
                field.setAccessible(bAccess);
            } catch (Exception e) {
                log.debug("", e);
            }
        }
    }

}
