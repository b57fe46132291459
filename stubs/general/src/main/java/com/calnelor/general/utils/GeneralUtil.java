// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.utils;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class GeneralUtil {

    private static final String MARK = "<span style='color:red;'>%s</span>";

    private GeneralUtil() {
    }

    /** Text of a value; an input stream is read to its end as UTF-8 and closed. */
    public static String asString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof InputStream) {
            try (InputStream in = (InputStream) value) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return value.toString();
    }

    public static Long asLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value == null ? null : value.toString().trim();
        return StringUtils.isEmpty(text) ? null : Long.valueOf(text);
    }

    public static Integer asInteger(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String text = value == null ? null : value.toString().trim();
        return StringUtils.isEmpty(text) ? null : Integer.valueOf(text);
    }

    /** Like asInteger, but a missing or unreadable value gives the default. */
    public static Integer asInteger(Object value, Integer defaultValue) {
        try {
            Integer result = asInteger(value);
            return result == null ? defaultValue : result;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long toLongValue(Object value, long defaultValue) {
        try {
            Long result = asLong(value);
            return result == null ? defaultValue : result;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Marks in red the characters of each text that are not part of their longest common
     * subsequence; characters in ignores count as matching and are never marked.
     */
    public static Tuple2<String, String> compareAndHighLight(String right, String wrong, List<String> ignores) {
        String a = StringUtils.defaultString(right);
        String b = StringUtils.defaultString(wrong);
        int[][] lcs = new int[a.length() + 1][b.length() + 1];
        for (int i = a.length() - 1; i >= 0; i--) {
            for (int j = b.length() - 1; j >= 0; j--) {
                lcs[i][j] = a.charAt(i) == b.charAt(j) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
            }
        }
        StringBuilder ra = new StringBuilder();
        StringBuilder rb = new StringBuilder();
        int i = 0;
        int j = 0;
        while (i < a.length() || j < b.length()) {
            if (i < a.length() && j < b.length() && a.charAt(i) == b.charAt(j)) {
                ra.append(a.charAt(i++));
                rb.append(b.charAt(j++));
            } else if (j >= b.length() || (i < a.length() && lcs[i + 1][j] >= lcs[i][j + 1])) {
                ra.append(mark(a.charAt(i++), ignores));
            } else {
                rb.append(mark(b.charAt(j++), ignores));
            }
        }
        return Tuple.of(ra.toString(), rb.toString());
    }

    private static String mark(char c, List<String> ignores) {
        String s = String.valueOf(c);
        return ignores != null && ignores.contains(s) ? s : String.format(MARK, s);
    }
}
