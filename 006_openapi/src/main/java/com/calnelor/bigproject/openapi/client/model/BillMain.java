/*
 * Bill header with every value a string, totalAmount included, so amounts are not checked at
 * binding.
 */
package com.calnelor.bigproject.openapi.client.model;

import lombok.Data;

/** 单据主信息. */
@Data
public class BillMain {
    private String billCodeType;
    private String tenantId;
    private String billCode;
    private String totalAmount;
    private String userId;
    private String userName;
    private String systemOrig;
}
