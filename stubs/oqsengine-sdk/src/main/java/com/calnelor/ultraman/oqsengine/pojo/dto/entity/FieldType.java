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
        if (value instanceof Boolean) {
            return BOOLEAN;
        }
        if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
            return DECIMAL;
        }
        if (value instanceof Number) {
            return LONG;
        }
        return value instanceof java.util.Collection ? STRINGS : STRING;
    }
}
