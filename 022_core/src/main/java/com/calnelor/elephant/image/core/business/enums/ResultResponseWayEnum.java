package com.calnelor.elephant.image.core.business.enums;

/** How a task result reached the service, sent in the "resultResponseWay" message header. */
public enum ResultResponseWayEnum {
    /**
     * The header carries the name string, not the constant's name.
     */
    COMPENSATE("compensate");

    private final String name;

    ResultResponseWayEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
