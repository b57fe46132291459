/*
 * Extends the bill audit detail with three comparison-status strings, for VAT invoices, non-VAT
 * invoices and attachments. Lombok @Data generates their accessors.
 */
package com.calnelor.elephant.image.core.business.application.compare.bill.domain;

import lombok.Data;

@Data
public class CompareBillAuditDetailExtendVO extends CompareBillAuditDetailVO {

    /**
     * 增值税发票比对状态
     */
    private String auditVatInvoiceCompareStatus;

    /**
     * 非增值税发票比对状态
     */
    private String auditNotVatInvoiceCompareStatus;

    /**
     * 附件比对状态
     */
    private String auditAttachmentCompareStatus;

}
