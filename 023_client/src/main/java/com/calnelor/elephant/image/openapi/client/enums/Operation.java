/*
 * Comparison operators, each tied to a string code and a description; fromType resolves a code
 * ignoring case, and three codes contain a space.
 */
package com.calnelor.elephant.image.openapi.client.enums;

import java.util.Arrays;
import java.util.Optional;

public enum Operation {

    EQ("eq", "等于"),
    NE("ne", "不等于"),
    GT("gt", "大于"),
    GE("ge", "大于等于"),
    LT("lt", "小于"),
    LE("le", "小于等于"),
    IN("in", "集合内"),
    /**
     * The code has one space between its words, so "not_in" or "notin" finds no match in fromType.
     */
    NOT_IN("not in", "集合外"),
    IS_NULL("is null", "为空"),
    NOT_NULL("not null", "不为空");

    private String type;
    private String desc;

    Operation(String type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    /**
     * 条件类型
     */
    public static Operation fromType(final String type) {
        // Scans values() in declaration order; equalsIgnoreCase returns false for null, so null
        // and unknown codes both reach orElseThrow.
        Optional<Operation> optional = Arrays.stream(Operation.values())
                .filter(o -> o.getType().equalsIgnoreCase(type))
                .findFirst();

        return optional.orElseThrow(() -> new RuntimeException("条件类型[" + type + "]未找到"));
    }

    public String getDesc() {
        return desc;
    }
}
