package com.calnelor.elephant.wilmar.image.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date parsing helpers.
 */
public class DateTimeUtil {

    /** Parses the text with the pattern, for example "20240131" with "yyyyMMdd". */
    public static Date getStrDate(String text, String pattern) {
        try {
            // The formatter is new on each call, since SimpleDateFormat isn't thread-safe. Parsing
            // is lenient, so "20241332" yields 2025-02-01.
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("日期格式错误:" + text, e);
        }
    }
}
