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
    private final String des;

    BorrowTypeEnum(Integer value, String des) {
        this.value = value;
        this.des = des;
    }

    @Override
    public Integer getValue() {
        return value;
    }
}
