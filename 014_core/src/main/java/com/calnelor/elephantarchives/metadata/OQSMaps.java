/*
 * Copies values between a model entity and a map by reflection, keyed by each field name turned
 * into lower case with an underscore before every capital. fromMap fills the instance fields of
 * the entity's runtime class and its superclasses, converting each map value to the field's type.
 * toMap reads the fields of the given model class and its superclasses, leaving out null values.
 * LocalDateTime values cross as epoch milliseconds in the system default zone both ways, so a
 * round trip keeps the time only while that zone is unchanged.
 */
package com.calnelor.elephantarchives.metadata;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Moves an entity of the model to and from the entity engine's map: a field fooBar is the key
 * foo_bar; times travel as epoch milliseconds.
 */
public final class OQSMaps {

    private OQSMaps() {
    }

    /** Null for a null or empty map: a lookup that found nothing gives no entity. */
    public static <T> T fromMap(Map<?, ?> map, T entity) {
        // The entity passed in is dropped in this case, so the caller gets null rather than an
        // empty object.
        if (map == null || map.isEmpty()) {
            return null;
        }
        for (Field field : fields(entity.getClass())) {
            Object value = map.get(key(field.getName()));
            // A missing, null or empty-string value leaves the field as it was; a field is never
            // cleared through this method.
            if (value != null && !"".equals(value)) {
                set(field, entity, convert(value, field.getType()));
            }
        }
        return entity;
    }

    /** The map of the model class's fields, whatever subclass the entity is. */
    public static Map<String, Object> toMap(Object entity, Class<?> modelClass) {
        Map<String, Object> map = new HashMap<>();
        for (Field field : fields(modelClass)) {
            Object value = get(field, entity);
            if (value instanceof LocalDateTime) {
                // Example: 2024-01-01T00:00 in a UTC+8 default zone becomes the millisecond count
                // of 2023-12-31T16:00Z; convert turns it back with the same zone.
                value = ((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            }
            // Null fields produce no key, so the map never holds a null value.
            if (value != null) {
                map.put(key(field.getName()), value);
            }
        }
        return map;
    }

    private static Object convert(Object value, Class<?> type) {
        // A value already of the field's type, such as a Long for a Long field, is set unchanged.
        if (type.isInstance(value)) {
            return value;
        }
        String text = value.toString();
        if (type == String.class) {
            return text;
        } else if (type == Long.class) {
            // A Number is narrowed, so an Integer 5 gives 5L; any other value is parsed from its
            // text, so "12" gives 12L and "x" throws NumberFormatException.
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
        } else if (type == Integer.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
        } else if (type == BigDecimal.class) {
            return new BigDecimal(text);
        } else if (type == Boolean.class) {
            // Only text equal to "true", ignoring case, gives true; every other text gives false.
            return Boolean.valueOf(text);
        } else if (type == LocalDateTime.class) {
            long mils = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(text);
            return LocalDateTime.ofInstant(Instant.ofEpochMilli(mils), ZoneId.systemDefault());
        }
        // Any other field type ends here, including primitive types, because isInstance is false
        // for primitive classes.
        throw new IllegalArgumentException("cannot convert " + value + " to " + type);
    }

    private static String key(String name) {
        // Example: "templateId" becomes "template_id" and "id" stays "id"; a leading capital also
        // gets an underscore, so "Id" becomes "_id".
        return name.replaceAll("([A-Z])", "_$1").toLowerCase();
    }

    /** The instance fields of the class and of the model classes it extends. */
    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        // The walk covers every superclass up to Object, with the subclass's fields listed before
        // those it inherits.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            Arrays.stream(c.getDeclaredFields()).filter(f -> !Modifier.isStatic(f.getModifiers())).forEach(fields::add);
        }
        return fields;
    }

    private static void set(Field field, Object target, Object value) {
        try {
            // Needed because the model fields are private; without it get and set throw
            // IllegalAccessException.
            field.setAccessible(true);
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object get(Field field, Object target) {
        try {
            field.setAccessible(true);
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
