/*
 * Maps the case-insensitive codes "and" and "or" to constants for joining conditions in a group;
 * any other code fails.
 */
package com.calnelor.elephant.image.openapi.client.enums;

import java.util.Arrays;
import java.util.Optional;

public enum ConditionGroupType {

    AND("and", "并关系"),
    OR("or","或关系");
    private String type;
    private String desc;

    ConditionGroupType(String type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    /**
     * Returns the first constant whose code matches ignoring case, so "OR" gives OR; null never
     * matches and throws RuntimeException.
     */
    public static ConditionGroupType fromType(final String type) {
        Optional<ConditionGroupType> optional = Arrays.stream(ConditionGroupType.values())
                .filter(o -> o.getType().equalsIgnoreCase(type))
                .findFirst();

        return optional.orElseThrow(() -> new RuntimeException("条件分组类型[" + type + "]未找到"));
    }

    public String getType() {
        return type;
    }

}
