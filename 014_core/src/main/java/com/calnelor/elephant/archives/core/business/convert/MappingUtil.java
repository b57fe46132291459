/*
 * Static conversion helpers for the mappers that list this class in `uses`. MapStruct picks the
 * unnamed helpers by source and target type: JSON string to and from Map, enum to and from code,
 * and LocalDateTime to millis. The @Named helpers are picked through qualifiedByName.
 */
package com.calnelor.elephant.archives.core.business.convert;

import com.calnelor.elephant.archives.core.business.util.DateUtil;
import com.calnelor.elephant.archives.core.business.util.JsonUtils;
import com.calnelor.elephantarchives.dict.UniteIsEnable;
import com.calnelor.elephantarchives.dict.UniteYesNo;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.Optional;

import org.mapstruct.Named;

public final class MappingUtil {

    private MappingUtil() {
        // Mappers only call the static methods, so no instance is ever needed, and this
        // constructor throws even when it is invoked through reflection.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static Map<String, String> to(String stringValue) {
        return JsonUtils.toMap(stringValue, String.class, String.class);
    }

    public static String to(Map<String, String> mapValue) {
        return JsonUtils.toJsonString(mapValue);
    }

    /**
     * This dereferences enable without a check; it depends on the callers' null checks to keep
     * null out.
     */
    public static String to(UniteIsEnable enable) {
        return enable.getCode();
    }

    public static String to(UniteYesNo yesNo) {
        return yesNo.getCode();
    }

    public static Long to(LocalDateTime localDateTime) {
        return DateUtil.asTimeMils(localDateTime);
    }

    public static UniteIsEnable toEnable(String enable) {
        return UniteIsEnable.fromCode(enable);
    }

    public static UniteYesNo toYesNo(String yesNo) {
        return UniteYesNo.fromCode(yesNo);
    }

    public static String diff(LocalDateTime startDate, LocalDateTime endDate) {
        return DateUtil.diff(startDate, endDate);
    }

    @Named("asLocalDateTime")
    public static LocalDateTime asLocalDateTime(Long timeMills) {
        return Optional.ofNullable(timeMills).map(DateUtil::asLocalDateTime).orElse(null);
    }

    /**
     * This shares its name with the one-argument overload and differs only in arity. Converter
     * calls it directly to pin a time to a given hour, minute and second, and it has no null guard
     * of its own.
     */
    @Named("asLocalDateTime")
    public static LocalDateTime asLocalDateTime(Long timeMills, int hour, int minutes, int seconds) {
        return DateUtil.asLocalDateTime(timeMills, hour, minutes, seconds);
    }

    @Named("asLocalDateTimeNow")
    public static LocalDateTime asLocalDateTimeNow() {
        return DateUtil.asLocalDateTime(System.currentTimeMillis());
    }

    /**
     * For example, 42L becomes "42", and null stays null instead of becoming the text "null".
     */
    public static String getString(Object value) {
        if (value == null) {
            return null;
        }
        return value.toString();
    }
}
