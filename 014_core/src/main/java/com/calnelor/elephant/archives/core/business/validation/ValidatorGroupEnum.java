/*
 * Numbers the validator groups 1 to 3; EasyValidator compares each Validator.group() with
 * getValue(), and ONE is the default group.
 */
package com.calnelor.elephant.archives.core.business.validation;

import com.calnelor.elephant.archives.core.business.enums.IEnumValue;

public enum ValidatorGroupEnum implements IEnumValue<Integer> {
    /**
     * 第一组
     */
    ONE(1),
    /**
     * 第二组
     */
    TWO(2),
    /**
     * 第三组
     */
    THREE(3),
    ;

    private final Integer value;

    ValidatorGroupEnum(Integer value) {
        this.value = value;
    }

    @Override
    public Integer getValue() {
        return value;
    }
}
