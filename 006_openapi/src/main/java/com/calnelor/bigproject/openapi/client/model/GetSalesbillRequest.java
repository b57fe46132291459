/*
 * Body of getSalesbill: the number of the bill to fetch.
 */
package com.calnelor.bigproject.openapi.client.model;

import lombok.Data;

/** 获取结算单. */
@Data
public class GetSalesbillRequest {
    private String salesbillNo;
}
