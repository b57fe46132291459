/*
 * Lombok @Data gives the invoice id list its accessors, equals and hashCode.
 */
package com.calnelor.bigproject.in.client.model;

import java.util.List;

import lombok.Data;

/** 取消订单关联的发票. */
@Data
public class ComplateDisOrderData {
    private List<String> invoicePrimaryIds;
}
