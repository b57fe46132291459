/*
 * Groups a machine ticket entity with its item entities and attached file entities. It extends
 * AbstractOriginalCommonDto, so because callSuper is true, equals and hashCode include that
 * parent's fields.
 */
package com.calnelor.elephant.archives.core.facade.dto.ticket;

import com.calnelor.elephant.archives.core.business.entity.ArchiveFileEntity;
import com.calnelor.elephant.archives.core.business.entity.BaseEntity;
import com.calnelor.elephant.archives.core.business.entity.TicketMachineEntity;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * TicketMachineDto
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class TicketMachineDto extends AbstractOriginalCommonDto {
    private TicketMachineEntity machine;
    private List<BaseEntity> items;
    private List<ArchiveFileEntity> files;
}
