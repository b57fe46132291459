/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.plus.common;

public final class StringUtils {

    private StringUtils() {
    }

    /** Whether the text is null or holds only whitespace. */
    public static boolean isBank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
