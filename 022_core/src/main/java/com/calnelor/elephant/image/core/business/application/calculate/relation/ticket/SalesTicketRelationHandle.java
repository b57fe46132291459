/*
 * Maintains "sales" relations between invoice-copy and sales-list tickets, plain or compare
 * variants, that share an invoice code and invoice number. Each group is tagged with the SALES
 * code, the invoice code and the invoice number joined by "_". create and delete lock on that tag
 * and query all four ticket types with the same invoice code and number. They use the ticket or
 * compare-ticket entity depending on the context. A group exists only while at least one
 * invoice-type and one sales-list-type ticket is present. The ids of affected tickets are added to
 * the context, and an update deletes under the old values before creating under the new ones.
 */
package com.calnelor.elephant.image.core.business.application.calculate.relation.ticket;

import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.image.core.business.application.calculate.relation.RelationContext;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketService;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.TicketRelType;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.TicketRelation;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta.CompareTicket;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta.CompareTicketInvoice;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta.CompareTicketSalesList;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta.Ticket;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta.TicketInvoice;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta.TicketSalesList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import static com.calnelor.ultraman.metadata.domain.vo.dto.ConditionOp.eq;
import static com.calnelor.ultraman.metadata.domain.vo.dto.ConditionOp.in;
import static org.apache.commons.collections4.MapUtils.getLong;
import static org.apache.commons.collections4.MapUtils.getString;

/**
 * 进销项 [rel_tag,relation_id]
 * key=SALES，value=SALES_发票代码_发票号码，销项方的校验清单联、发票联，以及进项方配对后的校验发票关联
 */
@Component
public class SalesTicketRelationHandle extends TicketRelationHandle {

    private final static Logger log = LoggerFactory.getLogger(SalesTicketRelationHandle.class);

    private final TicketService ticketService;
    private final TicketRelationService ticketRelationService;
    private final RedisUtils redisUtils;


    /**
     * Runs only when sales handling is on. An UPDATE is passed to the inherited diff check over
     * the three values that decide membership: ticket code, invoice code and invoice number.
     */
    @Override
    public boolean enable(RelationContext context) {
        final TicketRelationConfig config = (TicketRelationConfig) context.getConfig();
        if (!Boolean.TRUE.equals(config.isSalesHandle())) {
            return false;
        }
        switch (context.getOperator()) {
            case CREATE:
            case DELETE:
                return true;
            case UPDATE:
                List<String> fields = Arrays.asList(Ticket.TICKET_CODE.code(), Ticket.INVOICE_CODE.code(), Ticket.INVOICE_NO.code());
                return diff(context.getOldValue(), context.getNewValue(), fields);
        }
        return false;
    }

    /**
     * For UPDATE, the ticket is removed from the group of its old invoice before joining the group
     * of its new one.
     */
    @Override
    public void handle(RelationContext context) {
        switch (context.getOperator()) {
            case CREATE:
                create(context);
                break;
            case DELETE:
                delete(context);
                break;
            case UPDATE:
                delete(context);
                create(context);
                break;
        }
    }

    private void create(RelationContext context) {
        Long ticketId = getLong(context.getNewValue(), Ticket.ID.code());
        List<String> ticketCodes = Arrays.asList(TicketInvoice.code(), TicketSalesList.code(), CompareTicketInvoice.code(), CompareTicketSalesList.code());
        String ticketCode = getString(context.getNewValue(), Ticket.TICKET_CODE.code());
        // Ticket types outside these four never take part in sales relations.
        if (!ticketCodes.contains(ticketCode)) {
            return;
        }
        List<String> fields = Arrays.asList(TicketRelType.SALES.getCode(), Ticket.INVOICE_CODE.code(), Ticket.INVOICE_NO.code());
        // Each name is looked up in the new value, and a name absent from the map adds itself
        // unchanged. For invoice code 123 and number 456, the tag is the SALES code followed by
        // "_123_456".
        String salesTag = fields.stream().map(p -> getString(context.getNewValue(), p, p))
                .collect(Collectors.joining("_"));
        // delete locks the same tag, so the group is changed by one call at a time.
        boolean getLock = redisUtils.tryGetDistributedLock(salesTag, salesTag, 60000, 5, 5000L);
        if (!getLock) {
            // On lock failure, the failure is logged and no relation is created.
            log.error("create sales ticket relation lock failed, salesTag={}", salesTag);
            return;
        }
        try {
            // Compare tickets are stored under a separate entity, so the query targets the entity
            // that matches the context.
            String boCode = context.isCompare() ? CompareTicket.code() : Ticket.code();
            String invoiceCode = getString(context.getNewValue(), Ticket.INVOICE_CODE.code());
            String invoiceNo = getString(context.getNewValue(), Ticket.INVOICE_NO.code());
            RequestBuilder requestBuilder = new RequestBuilder()
                    .field(Ticket.INVOICE_CODE.code(), eq, invoiceCode)
                    .field(Ticket.INVOICE_NO.code(), eq, invoiceNo)
                    .field(Ticket.TICKET_CODE.code(), in, ticketCodes);
            List<Map<String, Object>> salesTickets = ticketService.selectTicketMapByParams(context.getTenantId(), requestBuilder, boCode);
            // Without at least one invoice ticket and one sales-list ticket, there is nothing to
            // pair, so nothing is written.
            if (salesTickets.stream().noneMatch(p -> Arrays.asList(TicketInvoice.code(), CompareTicketInvoice.code()).contains(getString(p, Ticket.TICKET_CODE.code())))
                    || salesTickets.stream().noneMatch(p -> Arrays.asList(TicketSalesList.code(), CompareTicketSalesList.code()).contains(getString(p, Ticket.TICKET_CODE.code())))) {
                return;
            }
            List<Long> relationIds = new ArrayList<>();
            // If no other ticket of this same type matches, this ticket completes the pair, and
            // every matched id goes to the context. Otherwise it is a second ticket of an existing
            // type, and only its own id is added.
            if (salesTickets.stream().noneMatch(p -> !Objects.equals(ticketId, getLong(p, Ticket.ID.code()))
                    && Objects.equals(ticketCode, getString(p, Ticket.TICKET_CODE.code())))) {
                relationIds.addAll(salesTickets.stream().map(p -> getLong(p, Ticket.ID.code())).collect(Collectors.toList()));
                context.getRelationIds().addAll(relationIds);
            } else {
                context.getRelationIds().add(ticketId);
            }
            List<TicketRelation> createRelations = new ArrayList<>();
            List<TicketRelation> ticketRelations = ticketRelationService.selectRelations(context.getTenantId(), TicketRelType.SALES, salesTag);
            if (CollectionUtils.isEmpty(ticketRelations)) {
                // No group rows yet, so one row is built per matched ticket. Each id is also added
                // to the context, so the context can hold an id more than once.
                createRelations.addAll(salesTickets.stream().map(p -> {
                    Long relationId = getLong(p, Ticket.ID.code());
                    context.getRelationIds().add(relationId);
                    TicketRelation newRelation = new TicketRelation();
                    newRelation.setRelationId(relationId);
                    newRelation.setRelTag(salesTag);
                    newRelation.setRelType(TicketRelType.SALES.getCode());
                    return newRelation;
                }).collect(Collectors.toList()));
            } else if (ticketRelations.stream().noneMatch(p -> Objects.equals(p.getRelationId(), ticketId))) {
                TicketRelation ticketRelation = ticketRelations.get(0);
                ticketRelation.setId(null);
                ticketRelation.setRelationId(ticketId);
                ticketRelation.setCreateTime(null);
                ticketRelation.setCreateUserId(null);
                ticketRelation.setCreateUserName(null);
                createRelations.add(ticketRelation);
            }
            if (CollectionUtils.isNotEmpty(createRelations)) {
                ticketRelationService.createRelations(createRelations);
            }
        } catch (Exception e) {
            log.error("create sales ticket relation error", e);
        } finally {
            if (getLock) {
                redisUtils.releaseDistributedLock(salesTag, salesTag);
            }
        }

    }

    /**
     * Uses the old value to find the group the ticket belonged to before the change.
     */
    private void delete(RelationContext context) {
        Long ticketId = getLong(context.getOldValue(), Ticket.ID.code());
        List<String> ticketCodes = Arrays.asList(TicketInvoice.code(), TicketSalesList.code(), CompareTicketInvoice.code(), CompareTicketSalesList.code());
        String ticketCode = getString(context.getOldValue(), Ticket.TICKET_CODE.code());
        if (!ticketCodes.contains(ticketCode)) {
            return;
        }
        List<String> fields = Arrays.asList(TicketRelType.SALES.getCode(), Ticket.INVOICE_CODE.code(), Ticket.INVOICE_NO.code());
        String salesTag = fields.stream().map(p -> getString(context.getOldValue(), p, p))
                .collect(Collectors.joining("_"));
        boolean getLock = redisUtils.tryGetDistributedLock(salesTag, salesTag, 60000, 5, 5000L);
        if (!getLock) {
            log.error("delete sales ticket relation lock failed, salesTag={}", salesTag);
            return;
        }
        try {
            List<TicketRelation> ticketRelations = ticketRelationService.selectRelations(context.getTenantId(), TicketRelType.SALES, salesTag);
            if (CollectionUtils.isEmpty(ticketRelations)) {
                return;
            }
            String boCode = context.isCompare() ? CompareTicket.code() : Ticket.code();
            String invoiceCode = getString(context.getOldValue(), Ticket.INVOICE_CODE.code());
            String invoiceNo = getString(context.getOldValue(), Ticket.INVOICE_NO.code());
            RequestBuilder requestBuilder = new RequestBuilder()
                    .field(Ticket.INVOICE_CODE.code(), eq, invoiceCode)
                    .field(Ticket.INVOICE_NO.code(), eq, invoiceNo)
                    .field(Ticket.TICKET_CODE.code(), in, ticketCodes);
            List<Map<String, Object>> salesTickets = ticketService.selectTicketMapByParams(context.getTenantId(), requestBuilder, boCode);
            // Once either side of the pair has no tickets left, the group is no longer valid, and
            // all its rows are deleted.
            if (salesTickets.stream().noneMatch(p -> Arrays.asList(TicketInvoice.code(), CompareTicketInvoice.code()).contains(getString(p, Ticket.TICKET_CODE.code())))
                    || salesTickets.stream().noneMatch(p -> Arrays.asList(TicketSalesList.code(), CompareTicketSalesList.code()).contains(getString(p, Ticket.TICKET_CODE.code())))) {
                ticketRelationService.deleteRelations(ticketRelations);
                return;
            }
            // 关联中已无同类型的其他票据时删除整条关系，否则只删除当前票据的关系
            List<Long> relationIds = new ArrayList<>();
            List<Long> existRelationIds = ticketRelations.stream().map(TicketRelation::getRelationId).collect(Collectors.toList());
            // Only tickets already in the group are checked. If none of them shares this ticket's
            // type apart from itself, the other matched ids are collected and added to the
            // context.
            if (salesTickets.stream().filter(p -> existRelationIds.contains(getLong(p, Ticket.ID.code())))
                    .noneMatch(p -> !Objects.equals(ticketId, getLong(p, Ticket.ID.code()))
                            && Objects.equals(ticketCode, getString(p, Ticket.TICKET_CODE.code())))) {
                relationIds.addAll(salesTickets.stream().map(p -> getLong(p, Ticket.ID.code())).filter(p -> !Objects.equals(p, ticketId)).collect(Collectors.toList()));
                context.getRelationIds().addAll(relationIds);
            }
            // 如果满足删除条件 == ticketId对应关系
            List<TicketRelation> deleteTicketRelations = new ArrayList<>();
            // An empty list means another ticket of the same type remains, so only this ticket's
            // row is removed. Otherwise this was the last of its type, and the whole group is
            // removed.
            if (CollectionUtils.size(relationIds) == 0) {
                deleteTicketRelations.addAll(ticketRelations.stream().filter(p -> Objects.equals(p.getRelationId(), ticketId)).collect(Collectors.toList()));
            } else {
                deleteTicketRelations.addAll(ticketRelations);
            }
            if (CollectionUtils.isNotEmpty(deleteTicketRelations)) {
                ticketRelationService.deleteRelations(deleteTicketRelations);
            }
        } catch (Exception e) {
            log.error("delete sales ticket relation error", e);
        } finally {
            if (getLock) {
                redisUtils.releaseDistributedLock(salesTag, salesTag);
            }
        }
    }

    /**
     * Spring supplies these collaborators through this constructor.
     */
    public SalesTicketRelationHandle(TicketService ticketService
            , TicketRelationService ticketRelationService
            , RedisUtils redisUtils) {
        this.ticketService = ticketService;
        this.ticketRelationService = ticketRelationService;
        this.redisUtils = redisUtils;
    }

}
