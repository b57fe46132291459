/*
 * Looks up a constant of any enum class, either by a 'code' property read through
 * CommonTools.getProperty or by IEnumValue.getValue, scanning in declaration order and taking the
 * first match. A null key or no match returns the given default, which the two-argument forms set
 * to null.
 */
package com.calnelor.elephant.archives.core.business.enums;

import com.calnelor.elephant.archives.core.business.util.CommonTools;

import org.apache.commons.lang3.EnumUtils;

public final class EnumUtil {

    private EnumUtil() {
    }

    public static <E extends Enum<E>,T> E fromCode(Class<E> enumClass, T code) {
        return fromCode(enumClass, code,  null);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <E extends Enum<E>,T> E fromCode(Class<E> enumClass, T code, E def) {
        // Compares with code.equals, so the types must agree: an Integer code never equals a Long
        // property.
        return null == code ? def :
                EnumUtils.getEnumList(enumClass).stream().filter(p -> code.equals(CommonTools.getProperty(p, "code")))
                .findFirst().orElse(def);
    }

    public static <E extends Enum<E> & IEnumValue<T>,T> E fromValue(Class<E> enumClass, T value, E def) {
        return null == value ? def :
                EnumUtils.getEnumList(enumClass).stream().filter(p -> value.equals(p.getValue()))
                .findFirst().orElse(def);
    }

    public static <E extends Enum<E> & IEnumValue<T>,T> E fromValue(Class<E> enumClass, T value) {
        return fromValue(enumClass, value, null);
    }

}
