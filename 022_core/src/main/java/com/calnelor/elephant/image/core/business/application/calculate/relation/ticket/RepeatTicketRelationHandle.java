/*
 * Maintains "repeat" relations that link tickets sharing the same ticket type and the same values
 * in the fields configured for that type. The fields come from the tenant dictionary entry
 * "ticket_repeat_field", keyed by ticket code. A tag built from those values names each group.
 * create and delete rebuild the tag, take a Redis lock on it, query the matching tickets and
 * existing relations, and then insert or remove relation rows. They also add the ids of affected
 * tickets to the context's relation id list. An update runs delete on the old values and then
 * create on the new ones.
 */
package com.calnelor.elephant.image.core.business.application.calculate.relation.ticket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.image.core.business.application.calculate.relation.RelationContext;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketService;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.TicketRelType;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.TicketRelation;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta.Ticket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import static org.apache.commons.collections4.MapUtils.getLong;
import static org.apache.commons.collections4.MapUtils.getString;

/**
 * 重复发票 [rel_tag,relation_id]
 * key=REPEAT，value=票据类型及配置的票面字段值拼接而成，多张发票之间相互关联
 */
@Component
public class RepeatTicketRelationHandle extends TicketRelationHandle {

    private final static Logger log = LoggerFactory.getLogger(RepeatTicketRelationHandle.class);

    private final ConfigDictionaryService configDictionaryService;
    private final TicketService ticketService;
    private final TicketRelationService ticketRelationService;
    private final RedisUtils redisUtils;

    /**
     * Runs only when the config turns repeat handling on. An UPDATE is passed to the inherited
     * diff check over the ticket code plus every configured field, since only those values change
     * the group tag.
     */
    @Override
    public boolean enable(RelationContext context) {
        final TicketRelationConfig config = (TicketRelationConfig) context.getConfig();
        if (!Boolean.TRUE.equals(config.isRepeatHandle())) {
            return false;
        }
        switch (context.getOperator()) {
            case CREATE:
            case DELETE:
                return true;
            case UPDATE:
                JSONObject newJson = JSON.parseObject(JSON.toJSONString(context.getNewValue()));
                String ticketCode = newJson.getString(Ticket.TICKET_CODE.code());
                String configField = configDictionaryService.selectItem(context.getTenantId(), "ticket_repeat_field", ticketCode);
                List<String> fields = new ArrayList<>();
                fields.add(Ticket.TICKET_CODE.code());
                // defaultString turns a missing dictionary entry into an empty string, and split
                // gives an empty array for it. Without it, Arrays.asList would receive null. The
                // diff then covers only the ticket code.
                fields.addAll(Arrays.asList(StringUtils.split(StringUtils.defaultString(configField), ",")));
                return diff(context.getOldValue(), context.getNewValue(), fields);
        }
        return false;
    }

    /**
     * For UPDATE, delete reads the old value and create reads the new one, so the ticket leaves
     * its former group before joining its new one.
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
        final TicketRelationConfig config = (TicketRelationConfig) context.getConfig();
        Long ticketId = getLong(context.getNewValue(), Ticket.ID.code());
        String ticketCode = getString(context.getNewValue(), Ticket.TICKET_CODE.code());
        // The ordering key is the scan time, falling back to create time when the scan time is
        // absent; the relation id filter below compares on it.
        Long scanTime = ObjectUtils.firstNonNull(getLong(context.getNewValue(), Ticket.SCAN_TIME.code())
                , getLong(context.getNewValue(), Ticket.CREATE_TIME.code()));
        String configField = configDictionaryService.selectItem(context.getTenantId(), "ticket_repeat_field", ticketCode);
        // Ticket types with no configured fields are never grouped as repeats.
        if (StringUtils.isBlank(configField)) {
            return;
        }
        // REPEAT_票据类型_配置字段值
        List<String> fields = Lists.newArrayList(TicketRelType.REPEAT.getCode(), Ticket.TICKET_CODE.code());
        fields.addAll(Arrays.asList(StringUtils.split(configField, ",")));
        // Each name is looked up in the new value, and a name missing from the map adds itself
        // unchanged. With config "a,b", the tag is REPEAT code, ticket code value, a value and b
        // value, joined by "_".
        String repeatTag = fields.stream().map(p -> getString(context.getNewValue(), p, p))
                .collect(Collectors.joining("_"));
        // The lock key is the tag itself, which delete also uses, so creates and deletes for one
        // group run one at a time.
        boolean getLock = redisUtils.tryGetDistributedLock(repeatTag, repeatTag, 60000, 5, 5000L);
        if (!getLock) {
            // When the lock is not acquired, the create is skipped and logged.
            log.error("create repeat ticket relation lock not obtained, repeatTag: {}", repeatTag);
            return;
        }
        try {
            List<Map<String, Object>> repeatTickets = ticketService.selectRepeatTickets(context.getTenantId(), ticketCode, context.getNewValue(), StringUtils.split(configField, ","));
            // Fewer than two matches means there is no duplicate, so no relation is written.
            if (CollectionUtils.size(repeatTickets) < 2) {
                return;
            }
            // Adds to the context every match scanned later than this ticket, or at the same time
            // with an id at least as large, including the ticket itself. With repeatRelationAll
            // set, every match is added. Example: this ticket has scan 100 and id 7; (scan 50, id
            // 3) is skipped, while (100, 9) and (200, 1) are added.
            repeatTickets.stream().filter(p -> {
                Long relationId = getLong(p, Ticket.ID.code());
                Long relationScanTime = ObjectUtils.firstNonNull(getLong(p, Ticket.SCAN_TIME.code())
                        , getLong(p, Ticket.CREATE_TIME.code()));
                return config.isRepeatRelationAll() || relationScanTime > scanTime
                        || scanTime.equals(relationScanTime) && relationId.compareTo(ticketId) >= 0;
            }).forEach(p -> context.getRelationIds().add(getLong(p, Ticket.ID.code())));
            List<TicketRelation> createRelations = new ArrayList<>();
            List<TicketRelation> ticketRelations = ticketRelationService.selectRelations(context.getTenantId(), TicketRelType.REPEAT, repeatTag);
            // The group has no rows yet, so one relation row is built for each matching ticket,
            // this one included.
            if (CollectionUtils.isEmpty(ticketRelations)) {
                createRelations.addAll(repeatTickets.stream().map(p -> {
                    Long relationId = getLong(p, Ticket.ID.code());
                    TicketRelation newRelation = new TicketRelation();
                    newRelation.setRelationId(relationId);
                    newRelation.setRelTag(repeatTag);
                    newRelation.setRelType(TicketRelType.REPEAT.getCode());
                    return newRelation;
                }).collect(Collectors.toList()));
            } else if (ticketRelations.stream().noneMatch(p -> Objects.equals(p.getRelationId(), ticketId))) {
                // The group exists without this ticket, so the first row is reused as a template.
                // Clearing id and the creation fields lets it insert as a new row with the same
                // tag and type.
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
            log.error("create repeat ticket relation error", e);
        } finally {
            if (getLock) {
                redisUtils.releaseDistributedLock(repeatTag, repeatTag);
            }
        }

    }

    /**
     * Mirrors create, but uses the old value to rebuild the tag the ticket was grouped under.
     */
    private void delete(RelationContext context) {
        final TicketRelationConfig config = (TicketRelationConfig) context.getConfig();
        Long ticketId = getLong(context.getOldValue(), Ticket.ID.code());
        String ticketCode = getString(context.getOldValue(), Ticket.TICKET_CODE.code());
        Long scanTime = ObjectUtils.firstNonNull(getLong(context.getOldValue(), Ticket.SCAN_TIME.code())
                , getLong(context.getOldValue(), Ticket.CREATE_TIME.code()));
        String configField = configDictionaryService.selectItem(context.getTenantId(), "ticket_repeat_field", ticketCode);
        if (StringUtils.isBlank(configField)) {
            return;
        }
        // REPEAT_票据类型_配置字段值
        List<String> fields = Lists.newArrayList(TicketRelType.REPEAT.getCode(), Ticket.TICKET_CODE.code());
        fields.addAll(Arrays.asList(StringUtils.split(configField, ",")));
        String repeatTag = fields.stream().map(p -> getString(context.getOldValue(), p, p))
                .collect(Collectors.joining("_"));
        boolean getLock = redisUtils.tryGetDistributedLock(repeatTag, repeatTag, 60000, 5, 5000L);
        if (!getLock) {
            log.error("delete repeat ticket relation lock not obtained, repeatTag: {}", repeatTag);
            return;
        }
        try {
            List<TicketRelation> ticketRelations = ticketRelationService.selectRelations(context.getTenantId(), TicketRelType.REPEAT, repeatTag);
            if (CollectionUtils.isEmpty(ticketRelations)) {
                return;
            }
            List<Map<String, Object>> repeatTickets = ticketService.selectRepeatTickets(context.getTenantId(), ticketCode, context.getOldValue(), StringUtils.split(configField, ","));
            // Fewer than two remaining matches leaves nothing to relate, so every row under the
            // tag is removed.
            if (CollectionUtils.size(repeatTickets) < 2) {
                ticketRelationService.deleteRelations(ticketRelations);
                return;
            }
            // Here the id comparison is strict, so the ticket being removed is not added to the
            // context's relation ids.
            repeatTickets.stream().filter(p -> {
                Long relationId = getLong(p, Ticket.ID.code());
                Long relationScanTime = ObjectUtils.firstNonNull(getLong(p, Ticket.SCAN_TIME.code())
                        , getLong(p, Ticket.CREATE_TIME.code()));
                return config.isRepeatRelationAll() || relationScanTime > scanTime
                        || scanTime.equals(relationScanTime) && relationId.compareTo(ticketId) > 0;
            }).forEach(p -> context.getRelationIds().add(getLong(p, Ticket.ID.code())));
            // 如果满足删除条件 == ticketId对应关系
            List<TicketRelation> deleteTicketRelations = new ArrayList<>();
            // A group of three or more rows loses only this ticket's row. With two rows or fewer,
            // removing one would leave a lone ticket, so the whole group goes.
            if (CollectionUtils.size(ticketRelations) > 2) {
                deleteTicketRelations.addAll(ticketRelations.stream().filter(p -> Objects.equals(p.getRelationId(), ticketId)).collect(Collectors.toList()));
            } else {
                deleteTicketRelations.addAll(ticketRelations);
            }
            if (CollectionUtils.isNotEmpty(deleteTicketRelations)) {
                ticketRelationService.deleteRelations(deleteTicketRelations);
            }
        } catch (Exception e) {
            log.error("delete repeat ticket relation error", e);
        } finally {
            if (getLock) {
                redisUtils.releaseDistributedLock(repeatTag, repeatTag);
            }
        }

    }

    /**
     * Spring supplies these collaborators through this constructor.
     */
    public RepeatTicketRelationHandle(ConfigDictionaryService configDictionaryService
            , TicketService ticketService
            , TicketRelationService ticketRelationService
            , RedisUtils redisUtils) {
        this.configDictionaryService = configDictionaryService;
        this.ticketService = ticketService;
        this.ticketRelationService = ticketRelationService;
        this.redisUtils = redisUtils;
    }

}
