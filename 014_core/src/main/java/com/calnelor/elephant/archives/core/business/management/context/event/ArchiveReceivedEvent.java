/*
 * Lombok-generated mutable holder pairing an archive type and id set with an add flag and
 * exception rule id.
 */
package com.calnelor.elephant.archives.core.business.management.context.event;

import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.ExceptionRuleIdEnum;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import java.util.Set;

@Data
@AllArgsConstructor
@Builder
public class ArchiveReceivedEvent {

    private ArchivesTypeEnum typeEnum;

    private Set<Long> ids;

    /**
     * For this primitive boolean Lombok generates isAdd() and setAdd(), not getIsAdd().
     */
    private boolean isAdd;

    private ExceptionRuleIdEnum exceptionType;
}
