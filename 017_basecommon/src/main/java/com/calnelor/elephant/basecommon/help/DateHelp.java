/*
 * Date helpers built on the system default time zone. The java.time methods compute day boundaries
 * as epoch milliseconds or ISO dates. The Date-to-string methods all go through the private
 * format, which creates a fresh SimpleDateFormat per call because that class is not thread-safe.
 * Parsing does the same and wraps failures in ElephantException.
 */
package com.calnelor.elephant.basecommon.help;

import com.calnelor.elephant.basecommon.exception.ElephantException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * 日期工具，按系统时区
 */
public class DateHelp {

    public static final String NORMAL_TIME = "yyyy-MM-dd HH:mm:ss";
    public static final String NORMAL_DATE = "yyyy-MM-dd";

    public static Date getNowDate() {
        return new Date();
    }

    /**
     * day天前零点的毫秒数
     */
    public static long getDataZero(int day) {
        // day 0 gives today's midnight and 1 gives yesterday's, while a negative day gives a
        // future midnight.
        return LocalDate.now().minusDays(day).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * 今天最后一毫秒
     */
    public static long getEndTime() {
        // LocalTime.MAX is 23:59:59.999999999, so converting to milliseconds gives 23:59:59.999
        // local time.
        return LocalDate.now().atTime(LocalTime.MAX).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * 今天加days天的日期，yyyy-MM-dd
     */
    public static String getAnotherDate(int days) {
        return LocalDate.now().plusDays(days).toString();
    }

    public static String getTimeShortStr(Date date) {
        return format(date, "yyyyMMddHHmmss");
    }

    public static String getYMD(Date date) {
        return format(date, "yyyyMMdd");
    }

    public static String getTimeStrYMD(Date date) {
        return format(date, NORMAL_DATE);
    }

    public static String getDateNormalStr(Date date) {
        return format(date, NORMAL_DATE);
    }

    public static String getTimeNormalStr(Date date) {
        return format(date, NORMAL_TIME);
    }

    public static Date convertStrToDate(String date) {
        return convertStrToDate(date, NORMAL_TIME);
    }

    public static Date convertStrToDate(String date, String pattern) {
        try {
            // SimpleDateFormat parses leniently by default and reads only a leading match, so
            // out-of-range fields roll over and trailing text is ignored instead of failing.
            return new SimpleDateFormat(pattern).parse(date);
        } catch (ParseException e) {
            throw new ElephantException("日期格式错误：" + date, e);
        }
    }

    public static Date getStringToDate(String date) {
        return convertStrToDate(date, NORMAL_TIME);
    }

    public static LocalDateTime date2LocalDateTime(Date date) {
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }

    /**
     * start减end的时长，按unit计
     */
    public static long getLocalDateTimeBetween(LocalDateTime start, LocalDateTime end, DateBetweenEnum unit) {
        // Measuring from end to start makes a later start positive: start 10:00:01 and end
        // 10:00:00 in MILLIS give 1000.
        return unit.unit.between(end, start);
    }

    private static String format(Date date, String pattern) {
        // A null date formats to an empty string rather than throwing.
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    public enum DateBetweenEnum {
        MILLIS(ChronoUnit.MILLIS);

        private final ChronoUnit unit;

        DateBetweenEnum(ChronoUnit unit) {
            this.unit = unit;
        }
    }
}
