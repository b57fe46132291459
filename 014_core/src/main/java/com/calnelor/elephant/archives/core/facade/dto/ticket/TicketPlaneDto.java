/*
 * Groups a plane ticket entity with its item entities and attached file entities. It extends
 * AbstractOriginalCommonDto, and because callSuper is true, equals and hashCode also compare that
 * parent's fields.
 */
package com.calnelor.elephant.archives.core.facade.dto.ticket;

import com.calnelor.elephant.archives.core.business.entity.ArchiveFileEntity;
import com.calnelor.elephant.archives.core.business.entity.BaseEntity;
import com.calnelor.elephant.archives.core.business.entity.TicketPlaneEntity;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * TicketPlaneDto
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class TicketPlaneDto extends AbstractOriginalCommonDto {
    private TicketPlaneEntity plane;
    private List<BaseEntity> items;
    private List<ArchiveFileEntity> files;
}
