/*
 * Bill audit summary built by Lombok @Data: a bill code, integer comparison and audit status
 * codes, an exception count, and one comparison result for each of two bills.
 */
package com.calnelor.elephant.image.core.business.application.compare.bill.domain;

import lombok.Data;

@Data
public class CompareBillAuditDetailVO {

    /**
     * 比对Code
     */
    private String billCode;

    /**
     * 比对状态
     */
    private Integer compareStatus;

    /**
     * 审核状态
     */
    private Integer auditStatus;

    /**
     * 异常数量
     */
    private Integer exceptionCount;

    private CompareBillDataResult mainBill;

    private CompareBillDataResult compareBill;

}
