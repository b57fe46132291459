/*
 * Parses strict eight-character yyyyMMdd text into java.util.Date.
 */
package com.calnelor.bigproject.in.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeUtil {

    /** Parses a date written as yyyyMMdd, e.g. 20200202; anything else throws. */
    public static Date getStrDate(String date) throws ParseException {
        // A new formatter is made on each call, because SimpleDateFormat holds mutable state and
        // is not meant to be shared between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        // Non-lenient, so a month of 13 throws instead of rolling into the next year.
        format.setLenient(false);
        // DateFormat.parse(String) does not require all of the text to be used, so this check is
        // what limits input to exactly eight characters. Null also ends here, as a ParseException
        // at offset 0.
        if (date == null || date.length() != 8) {
            throw new ParseException("not yyyyMMdd: " + date, 0);
        }
        // 20200202 gives midnight of that day in the default time zone.
        return format.parse(date);
    }
}
