/*
 * Gives enums a typed value for lookups such as EnumUtil.fromValue.
 */
package com.calnelor.elephant.archives.core.business.enums;

import java.util.Objects;

public interface IEnumValue<T> {
    T getValue();
    /**
     * Uses Objects.equals, so two nulls compare equal.
     */
    default boolean isValueEquals(T anotherValue){
        return Objects.equals(getValue(), anotherValue);
    }
    default boolean isValueNotEquals(T anotherValue){
        return !isValueEquals(anotherValue);
    }
}
