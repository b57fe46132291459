// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.utils;

import java.util.Objects;

public final class EnumUtil {

    private EnumUtil() {
    }

    /** The constant whose value equals the given one, or null. */
    public static <E extends Enum<E> & EnumValue<?>> E fromValue(Class<E> type, Object value) {
        for (E constant : type.getEnumConstants()) {
            if (Objects.equals(constant.getValue(), value)) {
                return constant;
            }
        }
        return null;
    }
}
