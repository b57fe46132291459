/*
 * Maps the integer codes 1 to 3 for inventory deletion types to constants that each carry a
 * display name.
 */
package com.calnelor.elephant.archives.core.business.enums;

import java.util.Arrays;
import java.util.Optional;

/**
 * Description: 盘点作业删除类型
 */
public enum InventoryDeleteTypeEnum implements IEnumValue<Integer> {

    LOCATION(1, "库位"),

    LOCATION_EMPTY(2, "库位清空"),

    VOLUME(3, "分册"),
    ;

    private final Integer value;

    private final String name;

    InventoryDeleteTypeEnum(Integer value, String name){
        this.value = value;
        this.name = name;
    }

    /**
     * Returns an empty Optional for an unknown code or null rather than throwing.
     */
    public static Optional<InventoryDeleteTypeEnum> fromValue(Integer value) {
        return Arrays.stream(InventoryDeleteTypeEnum.values())
                .filter(t -> t.getValue().equals(value)).findFirst();
    }

    @Override
    public Integer getValue() {
        return this.value;
    }

    public String getName() {
        return name;
    }
}
