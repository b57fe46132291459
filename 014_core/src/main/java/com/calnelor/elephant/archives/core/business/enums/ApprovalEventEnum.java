/*
 * Lists the approval events (submit, resubmit, rejected, agreed), and each returns its Chinese
 * label as its IEnumValue value.
 */
package com.calnelor.elephant.archives.core.business.enums;

public enum ApprovalEventEnum implements IEnumValue<String> {

    //提交审批
    SUBMIT("提交审批"),

    //重新提交审批
    RESUBMIT("重新提交审批"),

    //已驳回
    REJECTED("已驳回"),

    //已同意
    AGREE("已同意"),

    ;

    private final String value;

    private ApprovalEventEnum(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

}
