/*
 * Holds the borrow state of one archive: its id, archive type, borrow situation and borrow status.
 * Lombok generates accessors, equals, hashCode and toString.
 */
package com.calnelor.elephant.archives.core.business.management.context.domain.entity;

import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephantarchives.dict.BorrowSituation;
import com.calnelor.elephantarchives.dict.BorrowStatus;
import lombok.Data;

@Data
public class ArchiveBorrow {

    private Long id;

    private ArchivesTypeEnum typeEnum;

    private BorrowSituation borrowSituation;

    private BorrowStatus borrowStatus;

    /**
     * Each partial constructor leaves the fields it does not take as null. Because explicit
     * constructors are declared, Lombok adds no no-argument constructor.
     */
    public ArchiveBorrow(Long id, ArchivesTypeEnum typeEnum) {
        this.id = id;
        this.typeEnum = typeEnum;
    }

    public ArchiveBorrow(Long id, BorrowSituation borrowSituation) {
        this.id = id;
        this.borrowSituation = borrowSituation;
    }

    /**
     * The only constructor without an id, so the id stays null.
     */
    public ArchiveBorrow(BorrowStatus borrowStatus, BorrowSituation borrowSituation) {
        this.borrowStatus = borrowStatus;
        this.borrowSituation = borrowSituation;
    }

    public ArchiveBorrow(Long id, ArchivesTypeEnum typeEnum, BorrowSituation borrowSituation, BorrowStatus borrowStatus) {
        this.id = id;
        this.typeEnum = typeEnum;
        this.borrowSituation = borrowSituation;
        this.borrowStatus = borrowStatus;
    }
}
