/*
 * Mutable Lombok message holder; the wrapper fields start null, while bill defaults to false.
 */
package com.calnelor.elephant.basecommon.openapi.entity;

import lombok.Data;

/**
 * 单据影像同步消息，发往 syncImageTicketQueue
 */
@Data
public class OpenapiImageEntity {

    private Long tenantId;
    private String billCode;
    private Integer status;
    private boolean bill;
}
