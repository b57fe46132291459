/*
 * Carries the outcome of a borrow application grant to ArchivesGrantedCompletedListener: the
 * application, an operate log to save, whether the grant is electronic, and a borrow attribute,
 * built with a Lombok builder.
 */
package com.calnelor.elephant.archives.core.business.use.context.event;

import com.calnelor.elephant.archives.core.business.entity.BorrowApplyEntity;
import com.calnelor.elephant.archives.core.business.enums.BorrowAttributeEnum;
import com.calnelor.elephantarchives.entity.BorrowOperateLog;

import lombok.Builder;
import lombok.Getter;

@Builder(builderClassName = "ArchivesGrantedEventBuilder")
@Getter
public class ArchivesGrantedEvent {
    private BorrowApplyEntity borrowApplyEntity;
    private BorrowOperateLog operateLog;
    private Boolean electronic;
    private BorrowAttributeEnum borrowAttribute;
}
