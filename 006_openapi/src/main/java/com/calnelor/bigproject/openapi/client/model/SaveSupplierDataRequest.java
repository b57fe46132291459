/*
 * One saveSupplierData entry, wrapping a Supplier under the key supplier.
 */
package com.calnelor.bigproject.openapi.client.model;

import lombok.Data;

/** 供应商信息. */
@Data
public class SaveSupplierDataRequest {
    private Supplier supplier;
}
