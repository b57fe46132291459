/*
 * Models one archived voucher record as a node in a voucher tree by adapting the inherited
 * ArchiveIndex fields to the VoucherNode contract. Lombok generates plain accessors, and the
 * fluent-named interface methods write either this class's own fields or the inherited setters.
 * Tree position (left, right, level, parent) and ordering are stored in inherited columns, while
 * volume and the two borrow-state pairs are held only here. The archive type is kept as a numeric
 * string and turned back into ArchivesTypeEnum on each read.
 */
package com.calnelor.elephant.archives.core.business.entity.voucher;

import com.calnelor.elephant.archives.core.business.entity.tree.Node;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephantarchives.dict.BorrowSituation;
import com.calnelor.elephantarchives.dict.BorrowStatus;
import com.calnelor.elephantarchives.entity.ArchiveIndex;
import lombok.Data;

/**
 * Lombok's generated getters share names with several interface methods, and the explicit ones
 * below take their place.
 */
@Data
public class VoucherArchiveIndexEntity extends ArchiveIndex implements VoucherNode, Node {

    private Long volumeId;

    /**
     * Electronic and paper borrow state are tracked separately, each as a situation plus a status.
     */
    private BorrowSituation borrowSituation;

    private BorrowStatus borrowStatus;

    private BorrowSituation paperBorrowSituation;

    private BorrowStatus paperBorrowStatus;

    public VoucherArchiveIndexEntity() {
    }

    /**
     * Stores the enum's numeric value as a string, for example value 3 becomes "3", which
     * getArchivesType parses back.
     */
    public VoucherArchiveIndexEntity(Long id, ArchivesTypeEnum archivesTypeEnum) {
        setEntityId(id);
        setEntityType(archivesTypeEnum.getValue().toString());
    }

    /**
     * Sets the parent only through parentEntityId, the field that getParentId reads.
     */
    public VoucherArchiveIndexEntity(Long id, Long parentId) {
        setEntityId(id);
        setParentEntityId(parentId);
    }

    @Override
    public Long getVolumeId() {
        return volumeId;
    }

    @Override
    public void volumeId(Long volumeId) {
        this.volumeId = volumeId;
    }

    @Override
    public ArchivesTypeEnum getArchivesType() {
        // Each call parses entityType to an Integer and maps it to the enum, so the result is only
        // as valid as the stored string.
        return EnumUtil.fromValue(ArchivesTypeEnum.class, CommonTools.getInteger(this.getEntityType()));
    }

    @Override
    public BorrowStatus getBorrowStatus() {
        return borrowStatus;
    }

    @Override
    public void borrowStatus(BorrowStatus borrowStatus) {
        this.borrowStatus = borrowStatus;
    }

    @Override
    public BorrowSituation getBorrowSituation() {
        return borrowSituation;
    }

    @Override
    public void borrowSituation(BorrowSituation borrowSituation) {
        this.borrowSituation = borrowSituation;
    }

    @Override
    public BorrowStatus getPaperBorrowStatus() {
        return paperBorrowStatus;
    }

    @Override
    public void paperBorrowStatus(BorrowStatus borrowStatus) {
        this.paperBorrowStatus = borrowStatus;
    }

    @Override
    public BorrowSituation getPaperBorrowSituation() {
        return paperBorrowSituation;
    }

    @Override
    public void paperBorrowSituation(BorrowSituation borrowSituation) {
        this.paperBorrowSituation = borrowSituation;
    }

    @Override
    public void leftValue(Long leftValue) {
        this.setLeftValue(leftValue);
    }

    @Override
    public void rightValue(Long rightValue) {
        this.setRightValue(rightValue);
    }

    @Override
    public Long getParentId() {
        // This is the only source of the parent, so code that needs to change it calls
        // setParentEntityId.
        return this.getParentEntityId();
    }

    /**
     * Calling parentId(5L) leaves getParentId unchanged.
     */
    @Override
    public void parentId(Long parentId) {
        // no-op: the parent is kept in parentEntityId
    }

    @Override
    public String getName() {
        // The display name comes from the archive type, so every node of the same type has the
        // same name.
        return this.getArchivesType().getName();
    }

    @Override
    public void level(Long level) {
        this.setLevel(level);
    }

    @Override
    public String getOrder() {
        // The node order is the inherited imageOrder, and order(String) writes that same field.
        return this.getImageOrder();
    }

    @Override
    public void order(String order) {
        this.setImageOrder(order);
    }
}
