/*
 * Lists the two borrow types. Each carries the integer code returned through IEnumValue and a
 * display name.
 */
package com.calnelor.elephant.archives.core.business.enums;

/**
 * 借阅类型
 */
public enum BorrowTypeEnum implements IEnumValue<Integer> {
    /**
     * 借阅
     */
    NORMAL(1, "借阅"),
    /**
     * 续借
     */
    RENEW(2, "续借");

    private final Integer value;
    private final String name;

    BorrowTypeEnum(Integer value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * The integer code that identifies the type. For example, NORMAL gives 1 and RENEW gives 2.
     */
    @Override
    public Integer getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
