/*
 * Holds one account voucher with its relation entries and is built through Lombok's builder.
 */
package com.calnelor.elephant.archives.core.facade.dto;

import com.calnelor.elephantarchives.entity.AccountVoucher;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ArchivesRelationDto {
    private AccountVoucher accountVoucher;
    private List<RelationDto> relation;
}
