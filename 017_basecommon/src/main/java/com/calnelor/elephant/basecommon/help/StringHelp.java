/*
 * Null-tolerant string and number helpers. Most methods first pass input through safeToString, and
 * the numeric parsers turn blank or malformed text into zero instead of throwing.
 */
package com.calnelor.elephant.basecommon.help;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.stream.Collectors;

/**
 * 字符串工具：safe方法不抛异常，null按空串处理
 */
public class StringHelp {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static String safeToString(Object value) {
        return value == null ? "" : value.toString();
    }

    public static boolean safeIsEmpty(Object value) {
        // Whitespace-only text counts as empty.
        return safeToString(value).trim().isEmpty();
    }

    /**
     * 空串或非数字返回0
     */
    public static BigDecimal safeStringToBigDecimal(String value) {
        try {
            return safeIsEmpty(value) ? BigDecimal.ZERO : new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    public static BigDecimal safeStringToBigDecimal(String value, int scale) {
        // Rounds half up after parsing: "2.345" with scale 2 gives 2.35, and "abc" gives 0.00.
        return safeStringToBigDecimal(value).setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * 空串或非数字返回0
     */
    public static Long safeStringToLong(String value) {
        try {
            // Decimal or out-of-range text such as "12.5" fails Long.valueOf and also yields 0.
            return safeIsEmpty(value) ? 0L : Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * 去掉空格、制表符、回车和换行
     */
    public static String replaceBlank(String value) {
        return safeToString(value).replaceAll("\\s*|\t|\r|\n", "");
    }

    public static String join(Collection<?> values, String separator) {
        // Null elements are joined as empty strings.
        return values == null ? "" : values.stream().map(StringHelp::safeToString).collect(Collectors.joining(separator));
    }

    public static boolean ignoreCaseEquals(String a, String b) {
        // Two nulls are equal, but null against a non-null string is not.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * length位随机数字
     */
    public static String getRandomCode(int length) {
        // Each position is an independent digit 0–9 from SecureRandom, so leading zeros stay.
        // Length 0 gives "", and a negative length throws from the StringBuilder constructor.
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(RANDOM.nextInt(10));
        }
        return builder.toString();
    }
}
