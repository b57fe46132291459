/*
 * Null-safe test for a strictly positive Long; the class has no instances.
 */
package com.calnelor.elephant.archives.core.business.util;

public final class NumberUtils {

    public static boolean isPositive(Long val) {
        if (val != null && val > 0) {
            return true;
        }
        return false;
    }

    private NumberUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
