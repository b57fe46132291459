/*
 * Supplier header, held as plain strings.
 */
package com.calnelor.bigproject.openapi.client.model;

import lombok.Data;

/** 供应商主信息. */
@Data
public class Supplier {
    private String identifierNo;
    private String taxNo;
    private String enterpriseName;
}
