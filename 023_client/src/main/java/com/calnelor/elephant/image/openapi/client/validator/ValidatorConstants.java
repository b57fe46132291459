/*
 * Regex constants for validating signed numeric strings; each also matches empty.
 */
package com.calnelor.elephant.image.openapi.client.validator;

public interface ValidatorConstants {
    /**
     * Allows at most two fraction digits, e.g. "-12.34" but not "1.234".
     */
    String AMOUNT_REGEX = "^(-?[0-9]+(\\.[0-9]{1,2})?)?$";
    /**
     * Needs at least one fraction digit after a dot; "5." fails.
     */
    String DECIMAL_REGEX = "^(-?[0-9]+(\\.[0-9]+)?)?$";
}
