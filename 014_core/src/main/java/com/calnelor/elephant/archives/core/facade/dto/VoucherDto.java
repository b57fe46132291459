/*
 * Collects an accounting voucher entity with its item entities and its attached file entities, so
 * that one object carries the voucher and what belongs to it.
 */
package com.calnelor.elephant.archives.core.facade.dto;

import com.calnelor.elephant.archives.core.business.entity.AccountVoucherEntity;
import com.calnelor.elephant.archives.core.business.entity.ArchiveFileEntity;
import com.calnelor.elephant.archives.core.business.entity.BaseEntity;

import java.util.List;

import lombok.Data;

/**
 * VoucherDto
 */
@Data
public class VoucherDto {
    private AccountVoucherEntity accountVoucher;
    private List<BaseEntity> items;
    private List<ArchiveFileEntity> files;
}
