/*
 * Static predicates for request parameters: emptiness, length, numeric range, number and amount
 * formats, dates and boolean flags, plus a reflective all-fields-empty check. The isEmpty
 * overloads call each other. isEmpty(Object) dispatches on the runtime type, so collections and
 * object arrays count as empty when every element is empty by the same rules. Most methods return
 * false on a bad format, but several use their argument without a null check and throw on null.
 */
package com.calnelor.elephant.basecommon.vaildate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 参数校验
 */
public class ValidatorUtil {

    private final static Logger logger = LoggerFactory.getLogger(ValidatorUtil.class);


    public static boolean isEmpty(String value) {

        // Only null, "" and "-" count as empty; a blank string such as " " does not.
        return StringUtils.isEmpty(value) || "-".equals(value);
    }

    public static boolean isNotEmpty(String value) {

        return !isEmpty(value);
    }


    public static boolean isEmpty(Collection<?> value) {

        // The rule applies element by element: a list holding only null, "" and "-" is empty,
        // while a list holding 0 is not.
        return value == null || value.isEmpty() || value.stream().allMatch(v -> isEmpty(v));
    }

    public static boolean isNotEmpty(Collection<?> value) {
        return !isEmpty(value);
    }

    public static boolean isEmpty(Map value) {
        // A map counts as empty only when it is null or has no entries; its values are not
        // inspected.
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(Map value) {
        return !isEmpty(value);
    }

    public static boolean isEmpty(Object[] value) {
        return value == null || value.length == 0 || Arrays.asList(value).stream().allMatch(v -> isEmpty(v));
    }

    public static boolean isNotEmpty(Object[] value) {
        return !isEmpty(value);
    }


    /**
     * 判断是否为空
     *
     * @param value
     * @return
     */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return isEmpty((String) value);
        }
        if (value instanceof Map) {
            return isEmpty((Map) value);
        }
        if (value instanceof Collection) {
            return isEmpty((Collection) value);
        }
        if (value.getClass().isArray()) {
            // A primitive array (the bytes of a file) is empty when it has no element.
            return value instanceof Object[] ? isEmpty((Object[]) value) : java.lang.reflect.Array.getLength(value) == 0;
        }
        // Any other type, such as a number or a Boolean, is never empty, even when its value is 0
        // or false.
        return false;
    }

    /**
     * 判断不为空
     *
     * @param value 任意参数
     * @return
     */
    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    /**
     * 校验字符串长度是否为指定的长度
     *
     * @param value
     * @param lengths
     * @return
     */
    public static boolean inLength(String value, int... lengths) {
        // With no lengths given, anyMatch on an empty stream returns false.
        return Arrays.stream(lengths).anyMatch(length -> value.length() == length);
    }

    /**
     * 文本长度范围校验
     *
     * @param value
     * @param minLength
     * @param maxLength
     * @return
     */
    public static boolean inLengthRange(String value, int minLength, int maxLength) {
        int length = value.length();
        return length >= minLength && length <= maxLength;
    }

    /**
     * 校验数值范围
     *
     * @param value    取值
     * @param minValue 最小值
     * @param maxValue 最大值
     * @param type     ()不包含边界 []包含边界 (]包含最大值 [)包含最小值
     * @return
     */
    public static boolean inRange(Integer value, int minValue, int maxValue, String type) {
        // A null type throws NullPointerException from the switch, and an unrecognized type falls
        // through to inclusive bounds. For example, inRange(5, 1, 5, "[)") is false, while "[]"
        // gives true.
        switch (type) {
            case "()":
                return value > minValue && value < maxValue;
            case "(]":
                return value > minValue && value <= maxValue;
            case "[)":
                return value >= minValue && value < maxValue;
            case "[]":
            default:

                return value >= minValue && value <= maxValue;
        }
    }

    /**
     * 是否是整数
     *
     * @param value
     * @return
     */
    public static boolean isInteger(String value) {
        // Accepts 0, or one to eleven digits with no leading zero and no sign, so "007" and "-1"
        // fail.
        String regex = "0|([1-9][0-9]{0,10})";
        return Pattern.matches(regex, value);
    }

    /**
     * 是否是数字类型
     *
     * @param value
     * @return
     */
    public static boolean isNumber(String value) {
        String regex = "[0-9]+";
        return Pattern.matches(regex, value);
    }

    public static boolean isNumber(Object value) {
        // String.valueOf lets boxed numbers pass when their text is all digits: 42 passes, while
        // -1 and 1.5 fail on the sign and the dot.
        return value != null && isNumber(String.valueOf(value));
    }

    /**
     * 是否是小数
     *
     * @param value
     * @return
     */
    public static boolean isAmount(String value) {
        if (StringUtils.isBlank(value)) {
            return false;
        }
        // Allows a leading minus, one to 18 integer digits and an optional point with up to six
        // decimals, so "12." passes but ".5" and "1.1234567" fail.
        String regex = "^-?\\d{1,18}(\\.\\d{0,6})?$";
        return Pattern.matches(regex, value);
    }

    /**
     * 不包含任何符号的字符 0-9 A-Z a-z
     *
     * @param value
     * @return
     */
    public static boolean noSymbols(String value) {
        String regex = "[0-9a-zA-Z]+";
        return Pattern.matches(regex, value);
    }

    /**
     * 不包含任何符号的字符 0-9 A-Z
     *
     * @param value
     * @return
     */
    public static boolean noSymbolsAndLower(String value) {
        String regex = "[0-9A-Z]+";
        return Pattern.matches(regex, value);
    }

    /**
     * 是否是日期格式
     *
     * @param value   日期值
     * @param pattern 日期格式
     * @return
     */
    public static boolean isDate(String value, String pattern) {
        try {
            // Requiring equal length rejects values padded differently from the pattern before any
            // parsing. Non-lenient parsing then rejects out-of-range fields such as a 13th month.
            if (isEmpty(value) || isEmpty(pattern) || value.length() != pattern.length()) {
                return false;
            }
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            format.parse(value);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * 是否是时间戳有效范围内的日期
     *
     * @param value   日期值
     * @param pattern 日期格式
     * @return
     */
    public static boolean isTimestamp(String value, String pattern) {
        try {
            if (!isDate(value, pattern)) {
                return false;
            }
            Date date = new SimpleDateFormat(pattern).parse(value);
            // The bounds are compared in epoch milliseconds. The parse uses the default time zone,
            // so the same text can pass or fail depending on the server's zone.
            if (date.getTime() < 14400000L) {
                return false;
            }
            // The L suffix makes the multiplication long, so the upper bound does not overflow
            // int.
            if (date.getTime() > Integer.MAX_VALUE * 1000L) {
                return false;
            }
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * 判断boolean类型
     *
     * @param flag
     * @return
     */
    public static boolean isTrue(Boolean flag) {
        if (flag != null && flag) {
            return true;
        }
        return false;
    }

    /**
     * 判断boolean类型
     *
     * @param value
     * @return
     */
    public static boolean isTrue(String value) {
        // Boolean.valueOf is true only for "true" in any letter case; null and any other text give
        // false.
        return Boolean.valueOf(value);
    }

    /**
     * 判断boolean类型
     *
     * @param flag
     * @return
     */
    public static boolean isFalse(Boolean flag) {

        // A null flag counts as false here.
        return !isTrue(flag);
    }

    /**
     * 判断boolean类型
     *
     * @param value
     * @return
     */
    public static boolean isFalse(String value) {

        return !isTrue(value);
    }

    /**
     * 判断所有字段是否全为空
     *
     * @param obj
     * @return
     */
    public static boolean allFieldEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        // Only fields declared on the runtime class are read, not inherited ones, and static
        // fields count too. A primitive field always fails isEmpty once boxed, so a class with one
        // is never all-empty, while a class with no declared fields always is.
        return Arrays.stream(obj.getClass().getDeclaredFields()).allMatch(field -> {
            field.setAccessible(true);
            try {
                return isEmpty(field.get(obj));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            // A field that cannot be read counts as not empty after its stack trace is printed.
            return false;
        });
    }

}
