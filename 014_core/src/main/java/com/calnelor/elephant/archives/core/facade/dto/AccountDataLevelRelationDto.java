/*
 * Pairs a list of account vouchers with a list of relation entries, with Lombok-generated
 * accessors, equals and hashCode.
 */
package com.calnelor.elephant.archives.core.facade.dto;

import com.calnelor.elephantarchives.entity.AccountVoucher;

import java.util.List;

import lombok.Data;

@Data
public class AccountDataLevelRelationDto {
    private List<AccountVoucher> accountVouchers;
    private List<RelationDto> relation;
}
