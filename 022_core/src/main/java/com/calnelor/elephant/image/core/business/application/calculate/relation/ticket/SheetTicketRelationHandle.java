/*
 * Keeps sheet relation rows that group tickets sharing tenant, ticket code, invoice code and
 * invoice number but carrying different invoice sheets, and only for invoice types S and SZ.
 * enable checks the configuration flag and, on update, whether ticket code, invoice code, invoice
 * number or sheet changed. handle calls create, or delete, or on update delete and then create.
 * Both build one tag from relation type, ticket code, invoice code and invoice number that serves
 * as lock key and relation tag. They fetch sibling tickets through TicketService and rows through
 * TicketRelationService, and add affected ticket ids to the context.
 */
package com.calnelor.elephant.image.core.business.application.calculate.relation.ticket;

import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.image.core.business.application.calculate.relation.RelationContext;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketService;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.InvoiceType;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.TicketRelType;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.TicketRelation;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @description: 发票联次关联Handle
 */
@Component
public class SheetTicketRelationHandle extends TicketRelationHandle {
    private static final Logger log = LoggerFactory.getLogger(SheetTicketRelationHandle.class);
    /**
     * The same three collaborators as the series handle: ticket lookup, relation rows by tag, and
     * the Redis lock.
     */
    private final TicketService ticketService;
    private final TicketRelationService ticketRelationService;
    private final RedisUtils redisUtils;

    @Override
    public boolean enable(RelationContext context) {
        // The cast assumes a TicketRelationConfig, and a null flag counts as off.
        TicketRelationConfig config = (TicketRelationConfig) context.getConfig();
        if (!Boolean.TRUE.equals(config.isSheetHandle())) {
            return false;
        }
        switch (context.getOperator()) {
            case CREATE:
            case DELETE:
                return true;
            case UPDATE: {
                // The sheet is among these fields, though it is not part of the tag, because
                // create and delete both decide on it.
                List<String> fields = Arrays.asList(EntityMeta.Ticket.TICKET_CODE.code(),
                        EntityMeta.Ticket.INVOICE_CODE.code(),
                        EntityMeta.Ticket.INVOICE_NO.code(),
                        EntityMeta.Ticket.INVOICE_SHEET.code());
                return diff(context.getOldValue(), context.getNewValue(), fields);
            }
            default:
                return false;
        }
    }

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
                //票信息变化时，先删除原联次关联，再重新创建
                delete(context);
                // delete unlinks under the old tag before create links under the new one, each
                // holding its own lock.
                create(context);
                break;
            default:
                break;
        }
    }

    /**
     * Links the ticket with other copies of the same invoice that carry another sheet, creating
     * the group for all of them when no row exists under the tag.
     */
    private void create(RelationContext context) {
        //只针对S、SZ类型发票做校验
        String invoiceType = MapUtils.getString(context.getNewValue(), EntityMeta.Ticket.INVOICE_TYPE.code());
        // Tickets of any other type, or with no type, never take part in sheet grouping.
        if (!Arrays.asList(InvoiceType.S.getCode(), InvoiceType.SZ.getCode()).contains(invoiceType)) {
            return;
        }
        Long ticketId = MapUtils.getLong(context.getNewValue(), EntityMeta.Ticket.ID.code());
        String ticketCode = MapUtils.getString(context.getNewValue(), EntityMeta.Ticket.TICKET_CODE.code());

        //联次关联标识，同时作为分布式锁的key
        List<String> fields = Arrays.asList(TicketRelType.SHEET.getCode(),
                EntityMeta.Ticket.TICKET_CODE.code(),
                EntityMeta.Ticket.INVOICE_CODE.code(),
                EntityMeta.Ticket.INVOICE_NO.code());
        // A missing value falls back to the field name itself. Arrays.asList gives a fixed-size
        // list, which works here because, unlike the series tag, nothing is appended.
        String sheetTag = fields.stream().map(field -> MapUtils.getString(context.getNewValue(), field, field)).collect(Collectors.joining("_"));

        // Locking on the full tag makes creates and deletes for one invoice under one ticket code
        // wait on each other.
        boolean getLock = redisUtils.tryGetDistributedLock(sheetTag, sheetTag, 60000, 5, 5000L);
        if (!getLock) {
            // If the lock is not obtained, the create is skipped and logged.
            log.error("create sheet ticket relation lock not obtained, sheetTag: {}", sheetTag);
            return;
        }

        try {
            //查询关联票
            String invoiceCode = MapUtils.getString(context.getNewValue(), EntityMeta.Ticket.INVOICE_CODE.code());
            String invoiceNo = MapUtils.getString(context.getNewValue(), EntityMeta.Ticket.INVOICE_NO.code());
            String invoiceSheet = MapUtils.getString(context.getNewValue(), EntityMeta.Ticket.INVOICE_SHEET.code());

            // Siblings share invoice code, invoice number and ticket code; the checks below allow
            // this ticket to be among them.
            List<Map<String, Object>> sheetTickets = ticketService.selectBaseTicketByInvoiceCodeNo(context.getTenantId(), invoiceCode, invoiceNo, ticketCode);

            // When every sibling has this ticket's sheet, or there are none, there is no second
            // sheet to pair with; the return still runs the finally block.
            if (sheetTickets.stream().noneMatch(ticket -> !Objects.equals(invoiceSheet, MapUtils.getString(ticket, EntityMeta.Ticket.INVOICE_SHEET.code())))) {
                //没有其他联次的票，不执行计算直接返回
                return;
            }
            // If no other sibling shares this ticket's sheet, e.g. this ticket is sheet 1 and the
            // siblings are sheets 2 and 3, every sibling id is reported. If another sibling is
            // also sheet 1, only this ticket's id is reported.
            List<Long> relationIds = new ArrayList<>();
            //没有其他票与当前票联次相同时，所有关联票都受影响
            if (sheetTickets.stream().noneMatch(
                    ticket -> !Objects.equals(ticketId, MapUtils.getLong(ticket, EntityMeta.Ticket.ID.code())) &&
                            Objects.equals(invoiceSheet, MapUtils.getString(ticket, EntityMeta.Ticket.INVOICE_SHEET.code())))) {
                relationIds.addAll(sheetTickets.stream().map(ticket -> MapUtils.getLong(ticket, EntityMeta.Ticket.ID.code())).collect(Collectors.toList()));
                context.getRelationIds().addAll(relationIds);
            } else {
                //存在相同联次的其他票时，只影响当前票
                context.getRelationIds().add(ticketId);
            }

            //构造关联关系数据
            List<TicketRelation> createRelations = new ArrayList<>();
            // Rows are looked up only by the sheet tag, which ignores the sheet itself, so all
            // sheets of one invoice share one group.
            List<TicketRelation> ticketRelations =
                    ticketRelationService.selectRelations(context.getTenantId(), TicketRelType.SHEET, sheetTag);

            // The first creator writes one row per sibling and reports each sibling id again, so
            // the context gets every sibling whichever branch above ran.
            if (CollectionUtils.isEmpty(ticketRelations)) {
                //不存在关联关系时，为所有关联票创建关联关系
                createRelations.addAll(sheetTickets.stream().map(ticket -> {
                    Long relationId = MapUtils.getLong(ticket, EntityMeta.Ticket.ID.code());
                    context.getRelationIds().add(relationId);
                    TicketRelation ticketRelation = new TicketRelation();
                    ticketRelation.setRelationId(relationId);
                    ticketRelation.setRelTag(sheetTag);
                    ticketRelation.setRelType(TicketRelType.SHEET.getCode());
                    return ticketRelation;
                }).collect(Collectors.toList()));
            } else {
                // An existing group gets a row for this ticket only when it lacks one. The row is
                // cloned from the first fetched row, with id and creation fields cleared so it is
                // inserted as new.
                if (ticketRelations.stream().noneMatch(ticketRelation -> Objects.equals(ticketRelation.getRelationId(), ticketId))) {
                    TicketRelation ticketRelation = ticketRelations.get(0);
                    ticketRelation.setId(null);
                    ticketRelation.setRelationId(ticketId);
                    ticketRelation.setCreateTime(null);
                    ticketRelation.setCreateUserId(null);
                    ticketRelation.setCreateUserName(null);
                    createRelations.add(ticketRelation);
                }
            }

            if (CollectionUtils.isNotEmpty(createRelations)) {
                ticketRelationService.createRelations(createRelations);
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown; the finally block frees the lock.
            log.error("create sheet ticket relation error", e);
        } finally {
            if (getLock) {
                redisUtils.releaseDistributedLock(sheetTag, sheetTag);
            }
        }
    }

    /**
     * Unlinks the ticket, as given by the old value, from its sheet group, deleting the whole
     * group when no other grouped copy shares this ticket's sheet.
     */
    private void delete(RelationContext context) {
        //只针对S、SZ类型发票做校验
        String invoiceType = MapUtils.getString(context.getOldValue(),
                EntityMeta.Ticket.INVOICE_TYPE.code());
        // The same type guard as create, applied to the old value.
        if (!Arrays.asList(InvoiceType.S.getCode(), InvoiceType.SZ.getCode()).contains(invoiceType)) {
            return;
        }
        Long ticketId = MapUtils.getLong(
                context.getOldValue(), EntityMeta.Ticket.ID.code());
        String ticketCode = MapUtils.getString(
                context.getOldValue(), EntityMeta.Ticket.TICKET_CODE.code());

        //联次关联标识，同时作为分布式锁的key
        List<String> fields = Arrays.asList(TicketRelType.SHEET.getCode(),
                EntityMeta.Ticket.TICKET_CODE.code(),
                EntityMeta.Ticket.INVOICE_CODE.code(),
                EntityMeta.Ticket.INVOICE_NO.code());
        // The tag and lock key are built from the old values, the same way create builds them.
        String sheetTag = fields.stream().map(field -> MapUtils.getString(context.getOldValue(), field, field)).collect(Collectors.joining("_"));
        boolean getLock = redisUtils.tryGetDistributedLock(sheetTag, sheetTag, 60000, 5, 5000L);
        if (!getLock) {
            log.error("delete sheet ticket relation lock not obtained, sheetTag: {}", sheetTag);
            return;
        }

        try {
            //查询关联关系
            List<TicketRelation> ticketRelations =
                    ticketRelationService.selectRelations(context.getTenantId(), TicketRelType.SHEET, sheetTag);
            // No row under the tag means there is nothing to unlink.
            if (CollectionUtils.isEmpty(ticketRelations)) {
                return;
            }
            //查询关联票
            String invoiceCode = MapUtils.getString(context.getOldValue(), EntityMeta.Ticket.INVOICE_CODE.code());
            String invoiceNo = MapUtils.getString(context.getOldValue(), EntityMeta.Ticket.INVOICE_NO.code());
            String invoiceSheet = MapUtils.getString(context.getOldValue(), EntityMeta.Ticket.INVOICE_SHEET.code());
            // Siblings are looked up with the old invoice code, number and ticket code, as the tag
            // was built.
            List<Map<String, Object>> sheetTickets = ticketService.selectBaseTicketByInvoiceCodeNo(context.getTenantId(), invoiceCode, invoiceNo, ticketCode);

            // When no sibling carries a sheet other than this ticket's, every row under the tag is
            // deleted.
            if (sheetTickets.stream().noneMatch(ticket -> !Objects.equals(invoiceSheet, MapUtils.getString(ticket, EntityMeta.Ticket.INVOICE_SHEET.code())))) {
                ticketRelationService.deleteRelations(ticketRelations);
                return;
            }
            List<Long> relationIds = new ArrayList<>();
            // The ids already in the group limit the next check to grouped siblings.
            List<Long> existRelationIds = ticketRelations.stream().map(TicketRelation::getRelationId).collect(Collectors.toList());
            //已关联的票中没有其他票与当前票联次相同时，其余关联票都受影响
            if (sheetTickets.stream().filter(ticket -> existRelationIds.contains(MapUtils.getLong(ticket, EntityMeta.Ticket.ID.code()))).noneMatch(
                    ticket -> !Objects.equals(ticketId, MapUtils.getLong(ticket, EntityMeta.Ticket.ID.code())) &&
                            Objects.equals(invoiceSheet, MapUtils.getString(ticket, EntityMeta.Ticket.INVOICE_SHEET.code())))) {
                // Every sibling except this ticket is reported, and a non-empty list later selects
                // whole-group deletion.
                relationIds.addAll(sheetTickets.stream().map(ticket -> MapUtils.getLong(ticket, EntityMeta.Ticket.ID.code())).filter(id -> !Objects.equals(id, ticketId)).collect(Collectors.toList()));
                context.getRelationIds().addAll(relationIds);
            }

            //构造关联关系数据
            List<TicketRelation> deleteTicketRelations = new ArrayList<>();
            // Example: A and C on sheet 1 and B on sheet 2 are grouped. Deleting A finds C on
            // sheet 1, so relationIds stays empty and only A's rows go. Deleting B finds no other
            // sheet-2 ticket, so every row under the tag goes and A and C are reported.
            if (CollectionUtils.size(relationIds) == 0) {
                //没有关联票，删除当前关系
                deleteTicketRelations.addAll(ticketRelations.stream().filter(dto -> Objects.equals(dto.getRelationId(), ticketId)).collect(Collectors.toList()));
            } else {
                //删除所有关系
                deleteTicketRelations.addAll(ticketRelations);
            }

            if (CollectionUtils.isNotEmpty(deleteTicketRelations)) {
                ticketRelationService.deleteRelations(deleteTicketRelations);
            }
        } catch (Exception e) {
            // As in create, the error is logged and the lock is still released by the finally
            // block.
            log.error("delete sheet ticket relation error", e);
        } finally {
            if (getLock) {
                redisUtils.releaseDistributedLock(sheetTag, sheetTag);
            }
        }
    }

    /**
     * Spring injects the three collaborators through this constructor.
     */
    public SheetTicketRelationHandle(TicketService ticketService, TicketRelationService ticketRelationService, RedisUtils redisUtils) {
        this.ticketService = ticketService;
        this.ticketRelationService = ticketRelationService;
        this.redisUtils = redisUtils;
    }
}
