/*
 * Maps one banks row: a bank name and account held against a supplier identifierNo.
 */
package com.calnelor.bigproject.in.core.repository.model;

import lombok.Data;

/** 供应商银行账户 (entity banks). */
@Data
public class BanksEntity {
    private Long id;
    private String identifierNo;
    private String bankName;
    private String bankAccount;
}
