/*
 * Static helpers for reading fastjson objects, parsing and reformatting date strings, cutting
 * substrings after a marker, and mapping area unit text to two-digit codes. regFunc registers
 * these public methods as SpEL functions by name, so expressions evaluated with that context can
 * call them.
 */
package com.calnelor.elephant.image.core.business.infrastructure.adapter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import jetbrick.util.DateUtils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public final class FunctionUtil {
    /**
     * Maps unit text to a two-digit code; areaUnit("公顷") returns "05", and unmapped text is
     * returned unchanged.
     */
    private static final Map<String, String> AREA_MAPPING = Maps.newHashMap();

    static {
        AREA_MAPPING.put("平方米", "01");
        AREA_MAPPING.put("亩", "02");
        AREA_MAPPING.put("㎡", "03");
        AREA_MAPPING.put("平方千米", "04");
        AREA_MAPPING.put("公顷", "05");
        AREA_MAPPING.put("h㎡", "06");
        AREA_MAPPING.put("k㎡", "07");
    }

    public static JSONObject first(JSONArray jsonArray) {
        // An empty array yields a new empty object rather than null; a first element that is not a
        // JSONObject throws ClassCastException.
        return jsonArray.size() > 0 ? (JSONObject) jsonArray.get(0) : new JSONObject();
    }

    public static JSONObject get(JSONObject jsonObject, String key) {
        // Returns null when the key is absent and throws ClassCastException when the value is not
        // a JSONObject.
        return (JSONObject) jsonObject.get(key);
    }

    public static boolean notNull(JSONObject jsonObject, String key) {
        return null != jsonObject.get(key);
    }

    /**
     * Returns null for blank input, and also when DateUtils.parse yields null.
     */
    public static Long timestamp(String strDate, String format) {
        if (StringUtils.isBlank(strDate)) {
            return null;
        }

        Date date = DateUtils.parse(strDate, format);
        return date == null ? null : date.getTime();
    }

    public static String asDate(String strDate, String format, String targetFormat) {
        if (StringUtils.isBlank(strDate)) {
            return null;
        }

        Date date = DateUtils.parse(strDate, format);
        if (null == date) {
            return null;
        }

        // A new formatter per call, because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(targetFormat).format(date);
    }

    public static String isCrossCitySign(String remark) {
        // Takes the two characters after the last occurrence of the marker; "Y" if they contain
        // "是", otherwise "N", and null when the marker is absent.
        String result = subWith(remark, "跨地(市)标志", 2);
        if (null != result) {
            return result.contains("是") ? "Y" : "N";
        }
        return null;
    }

    /**
     * Uses the last open marker and the first close after it: subBetween("a[b]c[d]e", "[", "]")
     * gives "d"; with no close it returns the whole rest, and with no open it returns null.
     */
    public static String subBetween(String str, String open, String close) {
        int start = StringUtils.lastIndexOf(str, open);
        if (start > -1) {
            str = StringUtils.substring(str, start + StringUtils.length(open));
            int end = StringUtils.indexOf(str, close);
            if (end > -1) {
                return StringUtils.substring(str, 0, end);
            }

            return str;
        }

        return null;
    }

    public static String areaUnit(String str) {
        return Optional.ofNullable(AREA_MAPPING.get(str)).orElse(str);
    }

    public static String subWith(String str, String key, int length) {
        // subWith("k:abcd", "k:", 2) finds "k:" at 0 and returns characters 2 to 4, "ab"; an end
        // past the string is clamped.
        int start = StringUtils.lastIndexOf(str, key);
        if (start > -1) {
            return StringUtils.substring(str, start + StringUtils.length(key),
                    start + StringUtils.length(key) + length);
        }

        return null;
    }

    public static String subWith2(String str, String key, int offset, int length) {
        // Like subWith but skips offset characters first: subWith2("k:xabc", "k:", 1, 2) returns
        // "ab".
        int start = StringUtils.lastIndexOf(str, key);
        if (start > -1) {
            return StringUtils.substring(str, start + offset + StringUtils.length(key),
                    start + offset + StringUtils.length(key) + length);
        }

        return null;
    }

    public static String sub(String str, int start, int end) {
        return StringUtils.substring(str, start, end);
    }

    public static String sub(String str, int start) {
        return StringUtils.substring(str, start);
    }

    public static void regFunc(StandardEvaluationContext context) {
        // getMethods also returns public methods inherited from Object, and each registration is
        // keyed by name, so the two sub overloads share one entry and only one of them survives.
        Method[] methods = FunctionUtil.class.getMethods();
        for (Method method : methods) {
            if ("regFunc".equals(method.getName())) {
                continue;
            }

            context.registerFunction(method.getName(), method);
        }
    }

    private FunctionUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
