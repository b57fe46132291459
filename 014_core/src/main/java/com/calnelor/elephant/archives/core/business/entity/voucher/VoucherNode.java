/*
 * Defines the view of a voucher tree node that VoucherHelp and its callers rely on: identity,
 * volume, archive type, electronic and paper borrow state, and nested-tree left, right and parent
 * values.
 */
package com.calnelor.elephant.archives.core.business.entity.voucher;

import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephantarchives.dict.BorrowSituation;
import com.calnelor.elephantarchives.dict.BorrowStatus;

public interface VoucherNode {

    Long getId();

    Long getVolumeId();

    void volumeId(Long volumeId);

    Long getEntityId();

    ArchivesTypeEnum getArchivesType();

    BorrowStatus getBorrowStatus();

    void borrowStatus(BorrowStatus status);

    BorrowSituation getBorrowSituation();

    void borrowSituation(BorrowSituation situation);

    BorrowStatus getPaperBorrowStatus();

    void paperBorrowStatus(BorrowStatus status);

    BorrowSituation getPaperBorrowSituation();

    void paperBorrowSituation(BorrowSituation situation);

    /**
     * VoucherHelp treats a node whose left value is 1 as a root.
     */
    Long getLeftValue();

    void leftValue(Long leftValue);

    Long getRightValue();

    void rightValue(Long rightValue);

    Long getParentId();

    /**
     * Implementations may ignore this call, as VoucherArchiveIndexEntity does.
     */
    void parentId(Long parentId);
}
