/*
 * Codes the logged borrow actions: grant, revoke, lend out and return. Values 0 to 3 follow
 * declaration order, so each equals its ordinal().
 */
package com.calnelor.elephant.archives.core.business.enums;

/**
 * 借阅资源操作类型
 */
public enum BorrowOperateLogTypeEnum implements IEnumValue<Integer> {
    /**
     * 0 - 授权；1 - 取消授权 ; 2 借档；3 - 还档
     */
    GRANT(0),
    CANCEL_GRANT(1),
    BORROW_REGISTER(2),
    BACK_REGISTER(3)
    ;
    private final Integer value;

    BorrowOperateLogTypeEnum(Integer value) {
        this.value = value;
    }

    @Override
    public Integer getValue() {
        return value;
    }

}
