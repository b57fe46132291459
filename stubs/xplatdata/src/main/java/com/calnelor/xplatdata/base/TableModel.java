// Stand-in for the xplat data library (com.calnelor.xplatdata), which is not served.
package com.calnelor.xplatdata.base;

import com.google.common.base.CaseFormat;

import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.BeanUtils;

/**
 * Table, key and columns of an entity: from its @TableInfo(tableName, keyName, keyFieldName) and its
 * generated Column enum (value(), getJavaProperty(), getJdbcType()); without them, the class name and
 * fields in lower_underscore form with key id.
 */
class TableModel {

    final Class<?> type;
    final String table;
    final String keyColumn;
    final String keyProperty;
    final List<String[]> columns = new ArrayList<>();

    TableModel(Class<?> type) {
        this.type = type;
        Annotation info = null;
        for (Annotation a : type.getAnnotations()) {
            if ("TableInfo".equals(a.annotationType().getSimpleName())) {
                info = a;
            }
        }
        String base = type.getSimpleName().replaceAll("Entity$", "");
        this.table = info != null ? call(info, "tableName") : snake(base);
        this.keyColumn = info != null ? call(info, "keyName") : "id";
        this.keyProperty = info != null ? call(info, "keyFieldName") : "id";
        Optional<Class<?>> columnEnum = java.util.Arrays.stream(type.getDeclaredClasses())
                .filter(c -> c.isEnum() && "Column".equals(c.getSimpleName())).findFirst();
        if (columnEnum.isPresent()) {
            for (Object c : columnEnum.get().getEnumConstants()) {
                columns.add(new String[] {call(c, "value"), call(c, "getJavaProperty"), call(c, "getJdbcType")});
            }
        } else {
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
                        columns.add(new String[] {snake(f.getName()), f.getName(), null});
                    }
                }
            }
        }
    }

    Class<?> propertyType(String property) {
        PropertyDescriptor pd = BeanUtils.getPropertyDescriptor(type, property);
        return pd == null ? Object.class : pd.getPropertyType();
    }

    /** The column of a column or property name, or null when the entity has neither. */
    String column(String name) {
        for (String[] c : columns) {
            if (c[0].equalsIgnoreCase(name) || c[1].equals(name)) {
                return c[0];
            }
        }
        return null;
    }

    static String snake(String name) {
        return CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, name);
    }

    private static String call(Object target, String method) {
        try {
            Method m = target.getClass().getMethod(method);
            m.setAccessible(true);
            Object value = m.invoke(target);
            return value == null ? null : value.toString();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot read " + method + " of " + target, e);
        }
    }
}
