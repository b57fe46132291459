/*
 * Lists original tickets and invoice images for the archive module, and registers the generic
 * TICKET type with AbstractArchiveService. The list methods turn whichever Invoice fields are
 * filled into equality or in conditions on ORIGINAL_TICKET. listTicketDetails goes from an INVOICE
 * record to its child index rows through RelationRepository, and asks VoucherService for each
 * image URL. Archive maps pass through archivesBusinessFilter unchanged.
 */
package com.calnelor.elephant.archives.core.business.management.context.service.impl;

import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.enums.IndexDirectionEnum;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.Invoice;
import com.calnelor.elephant.archives.core.business.management.context.repository.RelationRepository;
import com.calnelor.elephant.archives.core.business.management.context.service.AbstractArchiveService;
import com.calnelor.elephant.archives.core.business.management.context.service.TicketService;
import com.calnelor.elephant.archives.core.business.management.context.service.VoucherService;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephant.archives.core.facade.dto.ArchiveImageDto;
import com.calnelor.elephantarchives.entity.OriginalTicket;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * 原始单据
 */
@Service
public class TicketServiceImpl extends AbstractArchiveService implements TicketService {

    private final RelationRepository relationRepository;

    private final VoucherService voucherService;

    private final EntityServiceWrapper entityService;

    /**
     * A blank invoice code or number, or an empty org id list, adds no condition, so an Invoice
     * with none of them set produces a request with no field conditions. Item names, when any are
     * given, go to builder.item, and each row is converted with OriginalTicket::fromOQSMap.
     */
    @Override
    public List<OriginalTicket> listOriginalTicket(final Invoice invoice, final String... items) {
        RequestBuilder builder = new RequestBuilder();
        if (StringUtils.isNotBlank(invoice.getInvoiceCode())) {
            builder.field("invoice_code", ConditionOp.eq, invoice.getInvoiceCode());
        }
        if (StringUtils.isNotBlank(invoice.getInvoiceNo())) {
            builder.field("invoice_no", ConditionOp.eq, invoice.getInvoiceNo());
        }
        if (CollectionUtils.isNotEmpty(invoice.getOrgIds())) {
            builder.field("org_id", ConditionOp.in, invoice.getOrgIds());
        }
        if (null != items && items.length > 0) {
            builder.item(items);
        }
        return entityService.findAllByCondition(EntityEnum.ORIGINAL_TICKET, builder.build(), OriginalTicket::fromOQSMap);
    }

    /**
     * Uses the same code and number filters as listOriginalTicket, but adds no org filter or item
     * names, and returns raw field maps.
     */
    @Override
    public List<Map<String, Object>> listTicket(final Invoice invoice) {
        RequestBuilder builder = new RequestBuilder();
        if (StringUtils.isNotBlank(invoice.getInvoiceCode())) {
            builder.field("invoice_code", ConditionOp.eq, invoice.getInvoiceCode());
        }
        if (StringUtils.isNotBlank(invoice.getInvoiceNo())) {
            builder.field("invoice_no", ConditionOp.eq, invoice.getInvoiceNo());
        }
        return entityService.findAllByCondition(EntityEnum.ORIGINAL_TICKET, builder.build());
    }

    /**
     * Returns image entries for an invoice: an empty list when no INVOICE has this id, and a
     * single entry for the invoice itself when it has no child rows for the given status.
     * Otherwise there is one entry per child index row. For example, an invoice with two child
     * rows yields two entries, each holding that row's entity_id, its entity_type and the image
     * URL fetched for it.
     */
    @Override
    public List<ArchiveImageDto> listTicketDetails(final Long id, final String status) {
        RequestBuilder builder = new RequestBuilder().field("id", ConditionOp.eq, id);
        Map<String, Object> ticketInvoice = entityService.findOneByCondition(EntityEnum.INVOICE, builder.build());
        if (MapUtils.isEmpty(ticketInvoice)) {
            return ListUtils.EMPTY_LIST;
        }
        // The id is read back from the found record, which was matched on id, so it equals the
        // argument.
        Long invoiceId = CommonTools.getLong(ticketInvoice.get("id"));
        List<Map<String, Object>> childList = relationRepository.findIndexWithSelfByExceptionFlag(invoiceId, status,
                IndexDirectionEnum.CHILD);
        // no children: show the invoice itself
        if (CollectionUtils.isEmpty(childList)) {
            ArchiveImageDto archiveImageDto = new ArchiveImageDto();
            archiveImageDto.setEntityId(invoiceId);
            archiveImageDto.setEntityType(ArchivesTypeEnum.TICKET_INVOICE.getValue().toString());
            // The invoice's own entry uses TICKET_INVOICE's value, as a string, both as its entity
            // type and for the image lookup.
            archiveImageDto.setImgUrl(voucherService.getImgUrl(invoiceId, ArchivesTypeEnum.TICKET_INVOICE.getValue().toString()));
            return Collections.singletonList(archiveImageDto);
        }
        return childList.stream().map(index -> {
            ArchiveImageDto archiveImageDto = new ArchiveImageDto();
            Long entityId = CommonTools.getLong(index.get("entity_id"));
            String entityType = CommonTools.getString(index.get("entity_type"));
            archiveImageDto.setEntityId(entityId);
            archiveImageDto.setEntityType(entityType);
            // Each child row costs one VoucherService call.
            archiveImageDto.setImgUrl(voucherService.getImgUrl(entityId, entityType));
            return archiveImageDto;
        }).collect(Collectors.toList());
    }

    @Override
    public List<ArchiveImageDto> queryTicketInfo(final Long id, final ArchivesTypeEnum archivesTypeEnum, final String keyWord,
        final String status) {
        return null;
    }

    /**
     * Reports the TICKET archive type to AbstractArchiveService.
     */
    @Override
    protected ArchivesTypeEnum typeEnum() {
        return ArchivesTypeEnum.TICKET;
    }

    /**
     * Returns the given map object itself.
     */
    @Override
    public Map<String, Object> archivesBusinessFilter(Map<String, Object> archiveMap) {
        return archiveMap;
    }

    public TicketServiceImpl(final RelationRepository relationRepository, final VoucherService voucherService,
        final EntityServiceWrapper entityService) {
        this.relationRepository = relationRepository;
        this.voucherService = voucherService;
        this.entityService = entityService;
    }
}
