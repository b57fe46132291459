/*
 * Request body whose only member wraps the list of invoice ids.
 */
package com.calnelor.bigproject.in.client.model;

import lombok.Data;

/** 取消订单关联请求. */
@Data
public class ComplateDisOrderRequest {
    private ComplateDisOrderData complateDisOrderData;
}
