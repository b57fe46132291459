/*
 * Lists the external bill statuses by numeric code and display name, with fromCode turning a
 * stored code back into a constant. Codes run 0 to 4, plus 99 for DELETE.
 */
package com.calnelor.elephant.basecommon.enums.cqp.bill;

import java.util.stream.Stream;

public enum ExtStatusEnum {

    SUBMITTED(0, "已锁定"),
    BACK(1, "已驳回"),
    VERIFY_PASS(2, "审核通过"),
    CANCELLED(3, "已作废"),
    VERIFY_BACK(4, "审核后退回"),
    /**
     * DELETE sits apart at 99, so codes 5 to 98 resolve to nothing.
     */
    DELETE(99, "删除");

    private Integer code;

    private String name;

    ExtStatusEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return this.code;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Returns null for null input or for any code outside 0 to 4 and 99, so callers must check the
     * result before use.
     */
    public static ExtStatusEnum fromCode(Integer code) {
        return Stream.of(ExtStatusEnum.values()).filter(t -> t.code.equals(code)).findFirst()
                .orElse(null);
    }
}
