/*
 * Gives implementing classes default checks that throw javax.validation.ValidationException with
 * the caller's message when a value counts as missing. The checkEmpty overload is chosen by the
 * argument's static type. A String uses ValidatorUtil.isEmpty, so "-" counts as empty. A List uses
 * CollectionUtils.isEmpty. Anything typed as Object is only checked for null.
 */
package com.calnelor.elephant.basecommon.vaildate;

import java.util.Arrays;
import java.util.List;

import javax.validation.ValidationException;

import org.apache.commons.collections.CollectionUtils;

public interface Validator {

    /**
     * 校验值是否为null
     *
     * @param value
     * @param message
     */
    default void checkNull(Object value, String message) {
        if (value == null) {
            throw new ValidationException(message);
        }
    }

    /**
     * 校验值是否为空
     *
     * @param value
     * @param message
     */
    default void checkEmpty(String value, String message) {
        if (ValidatorUtil.isEmpty(value)) {
            throw new ValidationException(message);
        }
    }

    /**
     * 校验list集合是否为空
     *
     * @param value
     * @param message
     */
    default void checkEmpty(List<?> value, String message) {
        if (CollectionUtils.isEmpty(value)) {
            throw new ValidationException(message);
        }
    }

    /**
     * 全部为空
     *
     */
    default void checkAllEmpty(String message, Object... values) {
        // Each value goes through ValidatorUtil.isEmpty(Object). A call with no values also
        // throws, because allMatch on an empty stream is true.
        if (Arrays.stream(values).allMatch(value -> ValidatorUtil.isEmpty(value))) {
            throw new ValidationException(message);
        }
    }

    /**
     * 校验值是否为null
     *
     * @param value
     * @param message
     */
    default void checkEmpty(Object value, String message) {
        if (value == null) {
            throw new ValidationException(message);
        }
    }


}
