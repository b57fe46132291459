// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.utils.enums;

import com.calnelor.general.utils.EnumValue;

/** The application an event belongs to. */
public enum AppInfoEnum implements EnumValue<String> {
    IMAGE_SERVICE("image-service");

    private final String value;

    AppInfoEnum(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
