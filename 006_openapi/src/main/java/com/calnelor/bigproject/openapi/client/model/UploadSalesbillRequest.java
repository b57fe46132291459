/*
 * Body of uploadBillData: one header plus its lines. OpenapiJobsTest's void upload sends no lines
 * at all.
 */
package com.calnelor.bigproject.openapi.client.model;

import java.util.List;

import lombok.Data;

/** 结算单上传. */
@Data
public class UploadSalesbillRequest {
    private SalesBillMain salesBillMain;
    private List<SalesBillDetails> salesBillDetails;
}
