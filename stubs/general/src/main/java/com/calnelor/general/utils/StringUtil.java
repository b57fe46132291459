// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.utils;

public final class StringUtil {

    private StringUtil() {
    }

    public static String toLowerCaseFirstOne(String s) {
        if (s == null || s.isEmpty() || Character.isLowerCase(s.charAt(0))) {
            return s;
        }
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }
}
