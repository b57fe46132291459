/*
 * Lombok data holder pairing one borrow id with a list of Archive objects, with generated
 * accessors, equals and hashCode.
 */
package com.calnelor.elephant.archives.core.business.entity;

import com.calnelor.elephant.archives.core.business.use.context.domain.entity.Archive;

import java.util.List;

import lombok.Data;

@Data
public class BorrowMaterialRecordEntity {

    /**
     * 借阅单id
     */
    private Long borrowId;

    /**
     * 档案
     */
    private List<Archive> archives;

}
