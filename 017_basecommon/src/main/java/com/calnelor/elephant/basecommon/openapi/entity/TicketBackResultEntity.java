/*
 * Mutable Lombok holder naming a tenant's image and its invoice number and code.
 */
package com.calnelor.elephant.basecommon.openapi.entity;

import lombok.Data;

/**
 * 票据回传结果
 */
@Data
public class TicketBackResultEntity {

    private Long tenantId;
    private Long imageId;
    private String type;
    private String invoiceNo;
    private String invoiceCode;
}
