/*
 * Maps one central_user row, tying a company number, tax number and name to a supplier
 * identifierNo.
 */
package com.calnelor.bigproject.in.core.repository.model;

import lombok.Data;

/** 供应商中心用户 (entity central_user). */
@Data
public class CentralUserEntity {
    private Long id;
    private String identifierNo;
    private String companyNo;
    private String companyTaxNo;
    private String companyName;
}
