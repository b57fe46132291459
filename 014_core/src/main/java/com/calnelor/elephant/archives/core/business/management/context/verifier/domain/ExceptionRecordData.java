/*
 * Lombok builder-backed holder for an archive type, a set of record ids, an add flag and an
 * exception rule type, with @Data adding accessors, equality and toString.
 */
package com.calnelor.elephant.archives.core.business.management.context.verifier.domain;

import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.ExceptionRuleIdEnum;

import java.util.Set;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ExceptionRecordData {
    private ArchivesTypeEnum typeEnum;
    private Set<Long> ids;
    /**
     * For this boolean field, Lombok names the accessors isAdd() and setAdd().
     */
    private boolean isAdd;
    private ExceptionRuleIdEnum exceptionType;

    public ExceptionRecordData(ArchivesTypeEnum typeEnum, Set<Long> ids, boolean isAdd, ExceptionRuleIdEnum exceptionType) {
        this.typeEnum = typeEnum;
        this.ids = ids;
        this.isAdd = isAdd;
        this.exceptionType = exceptionType;
    }
}
