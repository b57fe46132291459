/*
 * Carries the voucher ids, archive tag and return reason for one electronic filing operation, with
 * Lombok-generated accessors.
 */
package com.calnelor.elephant.archives.core.business.management.context.domain.entity;

import com.calnelor.elephantarchives.dict.ArchiveTags;

import java.util.List;

import lombok.Data;

@Data
public class ElectFilingOperate {

    private List<Long> voucherIds;

    private ArchiveTags archiveTags;

    private String backReason;

    /**
     * The list is stored as given, so later changes the caller makes to it are visible through
     * getVoucherIds.
     */
    public ElectFilingOperate(List<Long> voucherIds, ArchiveTags archiveTags, String backReason) {
        this.voucherIds = voucherIds;
        this.archiveTags = archiveTags;
        this.backReason = backReason;
    }
}
