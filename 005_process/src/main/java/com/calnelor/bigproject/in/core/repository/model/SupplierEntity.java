/*
 * Maps one supplier row keyed by identifierNo. cooperateFlag is an Integer and reads null when
 * unset.
 */
package com.calnelor.bigproject.in.core.repository.model;

import lombok.Data;

/** 供应商 (entity supplier). */
@Data
public class SupplierEntity {
    private Long id;
    private String identifierNo;
    private String taxNo;
    private String enterpriseName;
    private Integer cooperateFlag;
    private String supplierTelephone;
    private String supplierAddress;
}
