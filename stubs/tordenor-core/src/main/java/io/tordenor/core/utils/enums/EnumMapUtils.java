/*
 * Stand-in for the io.tordenor core library (not served): reads a bit mask into an enum map.
 */
package io.tordenor.core.utils.enums;

import java.util.EnumMap;
import java.util.Map;

public final class EnumMapUtils {
    private EnumMapUtils() {
    }

    /** Maps each constant to whether its value's bits are all set in mask (null reads as 0). */
    public static <E extends Enum<E> & Value> Map<E, Boolean> toEnumMap(Class<E> type, Integer mask) {
        int bits = mask == null ? 0 : mask;
        Map<E, Boolean> map = new EnumMap<>(type);
        for (E e : type.getEnumConstants()) {
            map.put(e, (bits & e.value()) == e.value());
        }
        return map;
    }
}
