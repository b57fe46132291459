/*
 * Wraps one BillMain header as the body of a save.
 */
package com.calnelor.bigproject.openapi.client.model;

import lombok.Data;

/** 保存单据. */
@Data
public class SaveBillDataRequest {
    private BillMain billMain;
}
