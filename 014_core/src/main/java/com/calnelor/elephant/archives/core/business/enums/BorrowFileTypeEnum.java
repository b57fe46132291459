/*
 * Codes what a borrow covers. ALL is declared first, so ordinal() differs from getValue(); for
 * example, ALL has ordinal 0 but value 2.
 */
package com.calnelor.elephant.archives.core.business.enums;

/**
 * 借阅文件类型枚举
 */
public enum BorrowFileTypeEnum implements IEnumValue<Integer> {
    /**
     * 0 电子档案； 1 实物原件； 2 全部
     */
    ALL(2),
    ELECTRONICS(0),
    MATERIAL(1)
    ;
    private final Integer value;

    BorrowFileTypeEnum(Integer value) {
        this.value = value;
    }

    @Override
    public Integer getValue() {
        return value;
    }
}
