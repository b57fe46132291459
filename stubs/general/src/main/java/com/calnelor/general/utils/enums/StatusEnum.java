// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.utils.enums;

import com.calnelor.general.utils.EnumValue;

public enum StatusEnum implements EnumValue<Integer> {
    SUCCESS(1),
    FAILED(0);

    private final Integer value;

    StatusEnum(Integer value) {
        this.value = value;
    }

    @Override
    public Integer getValue() {
        return value;
    }
}
