/*
 * Converts between underscore and camel-case names with string splitting and a regex, returning a
 * new string each time.
 */
package com.calnelor.elephant.basecommon.help;

/**
 * 名称转换
 */
public class NameUtils {

    /**
     * 首字母小写的小驼峰名：下划线名先转驼峰（首段不变，其后每段首字母大写）。例如 "custody_form_type" 得 "custodyFormType"，"CompareX" 得 "compareX"
     */
    public static String firstLowerName(String name) {
        if (name == null || name.isEmpty()) {
            return name;
        }
        StringBuilder builder = new StringBuilder();
        // Empty parts are skipped, so repeated or edge underscores vanish: "_a__b_" gives "aB",
        // and "__" gives "".
        for (String part : name.split("_")) {
            if (!part.isEmpty()) {
                builder.append(builder.length() == 0 ? part.charAt(0) : Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        return builder.length() == 0 ? builder.toString() : Character.toLowerCase(builder.charAt(0)) + builder.substring(1);
    }

    /**
     * 驼峰转下划线：小写字母或数字后的大写字母前加下划线，全部小写；下划线名不变。例如 "tenantCode" 得 "tenant_code"
     */
    public static String cameName(String name) {
        // Only a lowercase letter or digit triggers the underscore, so "HTTPServer" gives
        // "httpserver". A null name becomes "".
        return StringHelp.safeToString(name).replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }
}
