/*
 * Converts between Date, epoch milliseconds and LocalDateTime for MapStruct mappers, which select
 * these methods by their @Named qualifiers. Every conversion reads or writes wall-clock time at a
 * fixed +08:00 offset, independent of the JVM default zone, and each of the four named methods
 * maps null to null.
 */
package com.calnelor.elephant.image.core.business.util;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.mapstruct.Named;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @description MapStruct工具类
 */
@Component
public class MapperUtil {

    private static final Logger log = LoggerFactory.getLogger(MapperUtil.class);

    /**
     * This offset is shared by all conversions: for example, epoch millisecond 0 maps to
     * 1970-01-01T08:00, and that value maps back to 0.
     */
    public static final ZoneOffset UTC_8 = ZoneOffset.ofHours(8);

    /**
     * Date转LocalDateTime
     */
    @Named("date2LocalDateTime")
    public LocalDateTime date2LocalDateTime(Date date) {
        return date == null ? null : LocalDateTime.ofInstant(date.toInstant(), UTC_8);
    }

    /**
     * LocalDateTime转date
     */
    @Named("localDateTime2Date")
    public Date localDateTime2Date(LocalDateTime localDateTime) {
        return localDateTime == null ? null : Date.from(localDateTime.toInstant(UTC_8));
    }

    /**
     * 时间戳转LocalDateTime
     */
    @Named("timestamp2LocalDateTime")
    public LocalDateTime timestamp2LocalDateTime(Long timestamp) {
        return timestamp == null ? null : Instant.ofEpochMilli(timestamp).atZone(UTC_8).toLocalDateTime();
    }

    /**
     * LocalDateTime转时间戳
     */
    @Named("localDateTime2timestamp")
    public Long localDateTime2timestamp(LocalDateTime localDateTime) {
        return localDateTime == null ? null : localDateTime.toInstant(UTC_8).toEpochMilli();
    }

    public static LocalDateTime string2LocalDateTime(String date, String format) {
        try {
            return LocalDateTime.ofInstant(DateUtils.parseDate(date, format).toInstant(), UTC_8);
        } catch (Exception e) {
            log.error("日期转换失败", e);
            return null;
        }
    }
}
