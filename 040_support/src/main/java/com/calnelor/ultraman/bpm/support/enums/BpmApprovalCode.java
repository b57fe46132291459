/*
 * Approval decisions, each carrying the code used in requests and a display message.
 */
package com.calnelor.ultraman.bpm.support.enums;

public enum BpmApprovalCode {

    AGREE("agree", "同意"),
    DISAGREE("disagree", "驳回");

    private final String code;
    private final String msg;

    BpmApprovalCode(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Unknown or null codes give null.
     */
    public static BpmApprovalCode codeToEnum(String code) {
        // Linear, case-sensitive match on code, so "Agree" finds nothing. Null matches nothing
        // because equals(null) is false.
        for (BpmApprovalCode approvalCode : values()) {
            if (approvalCode.code.equals(code)) {
                return approvalCode;
            }
        }
        return null;
    }
}
