package com.calnelor.elephant.archives.core.business.util;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;

/**
 * Conversions between epoch milliseconds, Date and LocalDateTime in the system zone.
 */
public final class DateUtil {

    /**
     * Eight digits with no separators: year, then month, then day. A DateTimeFormatter is
     * immutable, so threads can share this one.
     */
    public static final DateTimeFormatter FORMATE_PATTERN_YYYYMMDD = DateTimeFormatter.ofPattern("yyyyMMdd");

    private DateUtil() {
    }

    public static Date now() {
        return new Date();
    }

    public static LocalDateTime nowLocalDateTime() {
        return LocalDateTime.now();
    }

    public static LocalDateTime asLocalDateTime(long timeMils) {
        // This reads the instant in the JVM default zone, so hosts in different zones turn the
        // same millis into different wall-clock times.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(timeMils), ZoneId.systemDefault());
    }

    public static LocalDateTime asLocalDateTime(Date date) {
        return asLocalDateTime(date.getTime());
    }

    /** The day of the given instant at the given time of day. */
    public static LocalDateTime asLocalDateTime(long timeMils, int hour, int minutes, int seconds) {
        // This keeps the date and replaces the time. Nanos are cleared too. An hour outside 0-23,
        // or minutes or seconds outside 0-59, throws DateTimeException.
        return asLocalDateTime(timeMils).withHour(hour).withMinute(minutes).withSecond(seconds).withNano(0);
    }

    public static long asTimeMils(LocalDateTime localDateTime) {
        return localDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    public static Date asDate(LocalDateTime localDateTime) {
        return new Date(asTimeMils(localDateTime));
    }

    public static Date addDays(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /** Milliseconds from now until the target time, 0 once it has passed. */
    public static long getInterval(LocalDateTime target, LocalDateTime now) {
        // A target 90 s ahead gives 90000. A target already passed gives 0, never a negative
        // value.
        return Math.max(0, Duration.between(now, target).toMillis());
    }

    /** Whole days from start to end. */
    public static long diffDays(LocalDateTime start, LocalDateTime end) {
        // This truncates toward zero, so 47 hours gives 1.
        return Duration.between(start, end).toDays();
    }

    /** The span from start to end as days, hours and minutes, e.g. "2天3小时5分钟". */
    public static String diff(LocalDateTime start, LocalDateTime end) {
        Duration duration = Duration.between(start, end);
        // Days are not capped, hours stay 0-23 and minutes 0-59. Seconds are dropped, so 2 days 3
        // h 5 min 59 s still reads 2天3小时5分钟.
        return duration.toDays() + "天" + duration.toHoursPart() + "小时" + duration.toMinutesPart() + "分钟";
    }
}
