/*
 * Keeps series relation rows that link a ticket with the tickets whose invoice numbers are one
 * below and one above its own, within the same tenant, ticket code and invoice code. enable
 * decides from the configuration flag and the operation whether handle runs. handle calls create,
 * or delete, or on update calls delete with the old values and then create with the new ones. Both
 * create and delete hold a distributed lock keyed by relation type, ticket code and invoice code.
 * They find adjacent tickets through TicketService, read and write rows by tag through
 * TicketRelationService, and add every affected ticket id to the context's relation id list.
 */
package com.calnelor.elephant.image.core.business.application.calculate.relation.ticket;

import com.google.common.collect.Lists;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.relation.RelationContext;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketService;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.domain.ConsecutiveQuery;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.TicketRelType;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.TicketRelation;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @description: 发票连号关联Handle
 */
@Component
public class SeriesTicketRelationHandle extends TicketRelationHandle {
    private static final Logger log = LoggerFactory.getLogger(SeriesTicketRelationHandle.class);
    /**
     * TicketService finds tickets with adjacent invoice numbers, the relation service reads,
     * creates and deletes rows by tag, and RedisUtils provides the lock; all three are set once by
     * the constructor.
     */
    private final TicketService ticketService;
    private final TicketRelationService ticketRelationService;
    private final RedisUtils redisUtils;

    @Override
    public boolean enable(RelationContext context) {
        // The cast assumes every context given here carries a TicketRelationConfig; any other
        // config type throws ClassCastException.
        TicketRelationConfig config = (TicketRelationConfig) context.getConfig();
        // Boolean.TRUE.equals treats a null flag like false, so the handle stays off unless the
        // flag is explicitly true.
        if (!Boolean.TRUE.equals(config.isSeriesHandle())) {
            return false;
        }
        switch (context.getOperator()) {
            case CREATE:
            case DELETE:
                return true;
            case UPDATE: {
                // These are the fields that form the lock key and series tag; an update that
                // changes none of them leaves the series groups as they were.
                List<String> fields = Arrays.asList(EntityMeta.Ticket.TICKET_CODE.code(),
                        EntityMeta.Ticket.INVOICE_CODE.code(),
                        EntityMeta.Ticket.INVOICE_NO.code());
                // The result is whatever the inherited diff reports for these three fields between
                // the old and new ticket maps.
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
                //票信息变化时，先删除原前后连号关联，再重新创建
                delete(context);
                // delete reads only the old value and create only the new value, so this order
                // moves the ticket out of its old groups before linking it into new ones, each
                // step taking the lock on its own.
                create(context);
                break;
            default:
                break;
        }
    }

    /**
     * Adds the ticket to the group tagged with its own invoice number, creating that group with
     * all found neighbours when no row exists yet, and also to any group that already exists for a
     * neighbour number.
     */
    private void create(RelationContext context) {
        //票没有发票号码和发票代码，不参与计算
        String invoiceCode = MapUtils.getString(
                context.getNewValue(), EntityMeta.Ticket.INVOICE_CODE.code());
        String invoiceNo = MapUtils.getString(
                context.getNewValue(), EntityMeta.Ticket.INVOICE_NO.code());
        // The number is parsed later with new BigDecimal, which throws on non-numeric text, so
        // numbers rejected by ValidatorUtil.isNumber are skipped before that point.
        if (ValidatorUtil.isEmpty(invoiceNo)
                || ValidatorUtil.isEmpty(invoiceCode)
                || !ValidatorUtil.isNumber(invoiceNo)) {
            return;
        }

        Long ticketId = MapUtils.getLong(
                context.getNewValue(), EntityMeta.Ticket.ID.code());
        String ticketCode = MapUtils.getString(
                context.getNewValue(), EntityMeta.Ticket.TICKET_CODE.code());

        List<String> fields = Lists.newArrayList(TicketRelType.SERIES.getCode(),
                EntityMeta.Ticket.TICKET_CODE.code(),
                EntityMeta.Ticket.INVOICE_CODE.code());
        // Each field name is looked up as a key in the ticket map and falls back to the name
        // itself when absent. The key leaves out the invoice number, so creates and deletes for
        // every number under one ticket code and invoice code wait on the same lock.
        String lockKey = fields.stream().map(field -> MapUtils.getString(context.getNewValue(), field, field)).collect(Collectors.joining("_"));
        boolean getLock = redisUtils.tryGetDistributedLock(lockKey, lockKey, 60000, 5, 5000L);
        if (!getLock) {
            // If the lock is not obtained, the create is skipped and logged.
            log.error("create series ticket relation lock not obtained, lockKey: {}", lockKey);
            return;
        }
        // fields comes from Lists.newArrayList and can grow, so appending the invoice number field
        // turns the lock key into the series tag: the lock key, an underscore and the invoice
        // number.
        fields.add(EntityMeta.Ticket.INVOICE_NO.code());
        String seriesTag = fields.stream().map(field -> MapUtils.getString(context.getNewValue(), field, field)).collect(Collectors.joining("_"));

        try {
            //查询前后连号
            BigDecimal intInvoiceNo = new BigDecimal(invoiceNo);
            // BigDecimal keeps numbers longer than a long can hold exact while stepping one down
            // and one up.
            BigDecimal intUpInvoiceNo = intInvoiceNo.subtract(BigDecimal.ONE);
            BigDecimal intDownInvoiceNo = intInvoiceNo.add(BigDecimal.ONE);

            NumberFormat nf = NumberFormat.getInstance();
            nf.setGroupingUsed(false);
            // Setting both the minimum and maximum integer digits to the original length restores
            // leading zeros, so 00012345 gives 00012344 and 00012346; grouping is off so no
            // separators appear.
            nf.setMaximumIntegerDigits(invoiceNo.length());
            nf.setMinimumIntegerDigits(invoiceNo.length());
            String upInvoiceNo = nf.format(intUpInvoiceNo);
            String downInvoiceNo = nf.format(intDownInvoiceNo);

            // The ticket service gets tenant, ticket code, invoice code and both neighbour number
            // strings, and returns matching tickets as maps.
            ConsecutiveQuery query = ConsecutiveQuery.builder()
                    .entityCode(ticketCode)
                    .tenantId(context.getTenantId())
                    .invoiceCode(invoiceCode)
                    .beforeInvoiceNo(upInvoiceNo)
                    .afterInvoiceNo(downInvoiceNo)
                    .build();
            List<Map<String, Object>> seriesTickets = ticketService.selectConsecutiveTicket(query);

            // With no adjacent ticket no group is made; returning inside try still runs the
            // finally block, so the lock is released.
            if (CollectionUtils.isEmpty(seriesTickets)) {
                return;
            }

            // This ticket's id comes first, then each neighbour id; the whole list is reported to
            // the context as affected.
            List<Long> relationIds = new ArrayList<>();
            relationIds.add(ticketId);
            relationIds.addAll(seriesTickets.stream().map(ticket -> MapUtils.getLong(ticket, EntityMeta.Ticket.ID.code())).collect(Collectors.toList()));
            context.getRelationIds().addAll(relationIds);

            List<TicketRelation> createRelations = new ArrayList<>();
            List<TicketRelation> ticketRelations =
                    ticketRelationService.selectRelations(context.getTenantId(), TicketRelType.SERIES, seriesTag);

            // The first ticket to create the group writes one row per id, e.g. number 100 with
            // neighbours 099 and 101 found gives three rows, all tagged with the tag ending _100.
            if (CollectionUtils.isEmpty(ticketRelations)) {
                createRelations.addAll(relationIds.stream().map(id -> {
                    TicketRelation ticketRelation = new TicketRelation();
                    ticketRelation.setRelationId(id);
                    ticketRelation.setRelTag(seriesTag);
                    ticketRelation.setRelType(TicketRelType.SERIES.getCode());
                    return ticketRelation;
                }).collect(Collectors.toList()));
            } else {
                // An existing group only gains a row for this ticket when it lacks one. The first
                // fetched row is reused as a template: its tag and type are kept, and its id and
                // creation fields are cleared before it is inserted as a new row.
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

            // A neighbour's existing group also gains a row for this ticket.
            for (String neighbourNo : Arrays.asList(upInvoiceNo, downInvoiceNo)) {
                // The neighbour's tag comes from swapping the invoice number inside this tag, e.g.
                // 100 gives tags ending _099 and _101.
                String neighbourTag = StringUtils.replace(seriesTag, invoiceNo, neighbourNo);
                List<TicketRelation> neighbourRelations =
                        ticketRelationService.selectRelations(context.getTenantId(), TicketRelType.SERIES, neighbourTag);
                if (CollectionUtils.isNotEmpty(neighbourRelations)
                        && neighbourRelations.stream().noneMatch(relation -> Objects.equals(relation.getRelationId(), ticketId))) {
                    TicketRelation neighbourRelation = new TicketRelation();
                    neighbourRelation.setRelationId(ticketId);
                    neighbourRelation.setRelTag(neighbourTag);
                    neighbourRelation.setRelType(TicketRelType.SERIES.getCode());
                    createRelations.add(neighbourRelation);
                }
            }

            // All new rows, own group and neighbour groups alike, go in one call, and only when
            // there is something to add.
            if (CollectionUtils.isNotEmpty(createRelations)) {
                ticketRelationService.createRelations(createRelations);
            }
        } catch (Exception e) {
            // Errors inside the locked section are logged and not rethrown, so the operation that
            // called the handle goes on.
            log.error("create series ticket relation error", e);
        } finally {
            // getLock is always true here, since the method returned before the try when the lock
            // was not obtained.
            if (getLock) {
                redisUtils.releaseDistributedLock(lockKey, lockKey);
            }
        }
    }

    /**
     * Removes the ticket, as given by the old value, from its own series group and from the groups
     * of the numbers just below and above it, deleting whole groups where only this ticket's rows
     * are not enough to remove.
     */
    private void delete(RelationContext context) {
        //票没有发票号码和发票代码，不参与计算
        String invoiceCode = MapUtils.getString(
                context.getOldValue(), EntityMeta.Ticket.INVOICE_CODE.code());
        String invoiceNo = MapUtils.getString(
                context.getOldValue(), EntityMeta.Ticket.INVOICE_NO.code());
        // This matches the guard create uses, so a ticket that create would skip is skipped here
        // too.
        if (ValidatorUtil.isEmpty(invoiceNo)
                || ValidatorUtil.isEmpty(invoiceCode)
                || !ValidatorUtil.isNumber(invoiceNo)) {
            return;
        }

        Long ticketId = MapUtils.getLong(
                context.getOldValue(), EntityMeta.Ticket.ID.code());
        String ticketCode = MapUtils.getString(
                context.getOldValue(), EntityMeta.Ticket.TICKET_CODE.code());

        List<String> fields = Lists.newArrayList(TicketRelType.SERIES.getCode(),
                EntityMeta.Ticket.TICKET_CODE.code(),
                EntityMeta.Ticket.INVOICE_CODE.code());
        // The key is built from the old value, so it is the same lock create takes for this ticket
        // code and invoice code.
        String lockKey = fields.stream().map(field -> MapUtils.getString(context.getOldValue(), field, field)).collect(Collectors.joining("_"));
        boolean getLock = redisUtils.tryGetDistributedLock(lockKey, lockKey, 60000, 5, 5000L);
        if (!getLock) {
            log.error("delete series ticket relation lock not obtained, lockKey: {}", lockKey);
            return;
        }
        fields.add(EntityMeta.Ticket.INVOICE_NO.code());
        String seriesTag = fields.stream().map(field -> MapUtils.getString(context.getOldValue(), field, field)).collect(Collectors.joining("_"));

        try {
            //查询前后连号
            BigDecimal intInvoiceNo = new BigDecimal(invoiceNo);
            BigDecimal intUpInvoiceNo = intInvoiceNo.subtract(BigDecimal.ONE);
            BigDecimal intDownInvoiceNo = intInvoiceNo.add(BigDecimal.ONE);

            NumberFormat nf = NumberFormat.getInstance();
            nf.setGroupingUsed(false);
            nf.setMaximumIntegerDigits(invoiceNo.length());
            nf.setMinimumIntegerDigits(invoiceNo.length());
            String upInvoiceNo = nf.format(intUpInvoiceNo);
            String downInvoiceNo = nf.format(intDownInvoiceNo);
            // The neighbour tags are derived as in create, e.g. number 100 gives tags ending _099
            // and _101.
            String upSeriesTag = StringUtils.replace(seriesTag, invoiceNo, upInvoiceNo);
            String downSeriesTag = StringUtils.replace(seriesTag, invoiceNo, downInvoiceNo);

            // One lookup fetches rows from three groups: the group below, this ticket's own group
            // and the group above.
            List<TicketRelation> ticketRelations =
                    ticketRelationService.selectRelations(context.getTenantId(), TicketRelType.SERIES, upSeriesTag, seriesTag, downSeriesTag);
            // No row under any of the three tags means there is nothing to unlink; the finally
            // block still frees the lock.
            if (CollectionUtils.isEmpty(ticketRelations)) {
                return;
            }

            //关联票是否解绑
            ConsecutiveQuery query = ConsecutiveQuery.builder()
                    .entityCode(ticketCode)
                    .tenantId(context.getTenantId())
                    .invoiceCode(invoiceCode)
                    .beforeInvoiceNo(upInvoiceNo)
                    .afterInvoiceNo(downInvoiceNo)
                    .build();
            // The neighbours are looked up again to learn whether any adjacent ticket still
            // exists.
            List<Map<String, Object>> seriesTickets = ticketService.selectConsecutiveTicket(query);

            if(CollectionUtils.isEmpty(seriesTickets)){
                // With no adjacent ticket left, every fetched row under all three tags is removed.
                ticketRelationService.deleteRelations(ticketRelations);
                return;
            }
            //实体关联关系数据
            context.getRelationIds().addAll(seriesTickets.stream().map(ticket -> MapUtils.getLong(ticket, EntityMeta.Ticket.ID.code())).collect(Collectors.toList()));

            //构造关联关系数据
            List<TicketRelation> deleteTicketRelations = new ArrayList<>();

            //仍有3张关联票时，只解除当前票的关系；否则删除该连号的全部关系
            if (ticketRelations.stream().filter(ticketRelation -> StringUtils.equals(ticketRelation.getRelTag(), upSeriesTag)).count() == 3) {
                deleteTicketRelations.addAll(ticketRelations.stream().filter(dto -> Objects.equals(dto.getRelationId(), ticketId)).collect(Collectors.toList()));
            } else {
                deleteTicketRelations.addAll(ticketRelations.stream().filter(dto -> Objects.equals(dto.getRelTag(), upSeriesTag)).collect(Collectors.toList()));
            }
            // The group above follows the same rule, e.g. the tag ending _101 holding 100, 101 and
            // 102 loses only 100.
            if (ticketRelations.stream().filter(ticketRelation -> StringUtils.equals(ticketRelation.getRelTag(), downSeriesTag)).count() == 3) {
                deleteTicketRelations.addAll(ticketRelations.stream().filter(dto -> Objects.equals(dto.getRelationId(), ticketId)).collect(Collectors.toList()));
            } else {
                deleteTicketRelations.addAll(ticketRelations.stream().filter(dto -> Objects.equals(dto.getRelTag(), downSeriesTag)).collect(Collectors.toList()));
            }
            // This ticket's own group is always removed in full, since its tag carries the number
            // being deleted.
            deleteTicketRelations.addAll(ticketRelations.stream().filter(dto -> Objects.equals(dto.getRelTag(), seriesTag)).collect(Collectors.toList()));

            if (CollectionUtils.isNotEmpty(deleteTicketRelations)) {
                ticketRelationService.deleteRelations(deleteTicketRelations);
            }
        } catch (Exception e) {
            // As in create, the error is logged and not rethrown, and the finally block still
            // frees the lock.
            log.error("delete series ticket relation error", e);
        } finally {
            if (getLock) {
                redisUtils.releaseDistributedLock(lockKey, lockKey);
            }
        }
    }

    /**
     * Spring injects the three collaborators through this constructor.
     */
    public SeriesTicketRelationHandle(TicketService ticketService, TicketRelationService ticketRelationService, RedisUtils redisUtils) {
        this.ticketService = ticketService;
        this.ticketRelationService = ticketRelationService;
        this.redisUtils = redisUtils;
    }
}
