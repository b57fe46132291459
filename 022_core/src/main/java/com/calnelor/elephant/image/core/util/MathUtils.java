package com.calnelor.elephant.image.core.util;

import java.math.BigDecimal;

/** Number helpers for entity values, which come as numbers or strings. */
public final class MathUtils {

    private MathUtils() {
    }

    /** The value as a BigDecimal; null or blank gives zero. */
    public static BigDecimal getBigDecimal(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        // Other types are parsed from their trimmed text, so "12.50" or Integer 3 work, but
        // non-numeric text throws NumberFormatException.
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }
}
