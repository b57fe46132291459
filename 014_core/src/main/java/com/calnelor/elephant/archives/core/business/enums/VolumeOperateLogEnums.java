/*
 * Lists the kinds of operations logged against a volume, each pairing a human-readable description
 * with a short string value, and resolves a stored value back to its constant.
 */
package com.calnelor.elephant.archives.core.business.enums;

import java.util.Arrays;
import java.util.Optional;

public enum VolumeOperateLogEnums {

    VOLUME_COLLECT("非凭证类分册接收","volumeCollect"),
    VOLUME_SUBMIT("非凭证类分册提交","volumeSubmit"),
    VOLUME_BACK("非凭证类分册退回","volumeBack"),
    SUBMIT_APPROVAL("提交审批","submitApproval"),
    RESUBMIT_APPROVAL("重新提交审批","resubmitApproval"),
    SUBMIT_FILING_APPROVAL("发起归档审批","submitFilingApproval"),
    RESUBMIT_FILING_APPROVAL("重新发起归档审批","resubmitFilingApproval"),
    SUBMIT_FILING_BACK_APPROVAL("撤回归档申请","submitFilingBackApproval"),
    RESUBMIT_FILING_BACK_APPROVAL("重新撤回归档申请","resubmitFilingBackApproval"),
    AUTO_FILING("系统自动归档","systemAutoFiling"),
    AUDIT_REJECT("审批驳回","auditReject"),
    AUDIT_APPROVE("审批通过","auditApprove");
    ;
    /**
     * 描述
     */
    private final String description;

    private final String value;

    VolumeOperateLogEnums(String description,String value) {
        this.description = description;
        this.value = value;
    }

    /**
     * Scans the constants in declaration order and returns the first whose value equals the
     * argument, or empty when none match. A null argument also gives empty, because equals is
     * called on the constant's value. For example "auditReject" yields AUDIT_REJECT.
     */
    public static Optional<VolumeOperateLogEnums> fromValue(String value) {
        return Arrays.stream(VolumeOperateLogEnums.values())
                .filter(t -> t.getValue().equals(value))
                .findFirst();
    }

    public String getDescription() {
        return description;
    }

    public String getValue() {
        return value;
    }

}
