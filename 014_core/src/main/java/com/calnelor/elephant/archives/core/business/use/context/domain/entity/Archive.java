package com.calnelor.elephant.archives.core.business.use.context.domain.entity;

import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.BorrowAttributeEnum;
import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephantarchives.dict.BorrowSituation;
import com.calnelor.elephantarchives.dict.MaterialSituation;

import lombok.Data;

/**
 * One archive taking part in a borrowing: its id and type, with how it is lent and where its
 * material stands.
 */
@Data
public class Archive {
    private Long id;
    private ArchivesTypeEnum type;
    private BorrowAttributeEnum borrowAttribute;
    private BorrowSituation borrowSituation;
    private MaterialSituation materialSituation;

    /**
     * Fields not passed to a constructor stay null.
     */
    public Archive(Long id, ArchivesTypeEnum type) {
        this.id = id;
        this.type = type;
    }

    /** The type given by its ArchivesTypeEnum value. */
    public Archive(Long id, Integer typeValue) {
        // The type comes from EnumUtil, and the other three fields stay null.
        this(id, EnumUtil.fromValue(ArchivesTypeEnum.class, typeValue));
    }

    /**
     * This constructor sets the borrow attribute. The four-argument constructor sets the borrow
     * and material situations instead. No constructor sets all of them.
     */
    public Archive(Long id, ArchivesTypeEnum type, BorrowAttributeEnum borrowAttribute) {
        this(id, type);
        this.borrowAttribute = borrowAttribute;
    }

    public Archive(Long id, ArchivesTypeEnum type, BorrowSituation borrowSituation, MaterialSituation materialSituation) {
        this(id, type);
        this.borrowSituation = borrowSituation;
        this.materialSituation = materialSituation;
    }

    /** Whether the archive is borrowed as a whole group, together with the nodes under it. */
    public boolean withChildNodes() {
        // A null borrowAttribute gives false, the same as any non-group value.
        return BorrowAttributeEnum.GROUP == borrowAttribute;
    }
}
