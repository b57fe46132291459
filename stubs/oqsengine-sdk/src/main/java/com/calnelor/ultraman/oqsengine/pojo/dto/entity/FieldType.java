/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.pojo.dto.entity;

import java.math.BigDecimal;

public enum FieldType {
    BOOLEAN("Boolean"), ENUM("Enum"), DATETIME("DateTime"), LONG("Long"), STRING("String"), STRINGS("Strings"),
    DECIMAL("Decimal");

    private final String type;

    FieldType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** The type a value of this Java class is stored as. */
    public static FieldType of(Object value) {
        return of(value.getClass());
    }

    /** The type a value of this Java class is stored as. */
    public static FieldType of(Class<?> type) {
        if (type == Boolean.class || type == boolean.class) {
            return BOOLEAN;
        }
        if (BigDecimal.class.isAssignableFrom(type) || type == Double.class || type == Float.class) {
            return DECIMAL;
        }
        if (Number.class.isAssignableFrom(type)) {
            return LONG;
        }
        if (java.time.temporal.Temporal.class.isAssignableFrom(type) || java.util.Date.class.isAssignableFrom(type)) {
            return DATETIME;
        }
        return java.util.Collection.class.isAssignableFrom(type) ? STRINGS : STRING;
    }
}
