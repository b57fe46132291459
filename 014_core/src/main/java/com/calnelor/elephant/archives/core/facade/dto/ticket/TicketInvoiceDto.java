/*
 * Groups an invoice entity with its item entities and attached file entities. It extends
 * AbstractOriginalCommonDto, and since callSuper is true, equals and hashCode include that
 * parent's fields too.
 */
package com.calnelor.elephant.archives.core.facade.dto.ticket;

import com.calnelor.elephant.archives.core.business.entity.ArchiveFileEntity;
import com.calnelor.elephant.archives.core.business.entity.BaseEntity;
import com.calnelor.elephant.archives.core.business.entity.TicketInvoiceEntity;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * TicketInvoiceDto
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class TicketInvoiceDto extends AbstractOriginalCommonDto {
    private TicketInvoiceEntity invoice;
    private List<BaseEntity> items;
    private List<ArchiveFileEntity> files;
}
