/*
 * Persists and queries bill-ticket relation records in the entity engine through
 * EntityServiceWrapper, grouping tickets by a shared repeat tag. Every call resolves the
 * "billTicketRelation" entity class afresh, and each failed engine call (a Left result) becomes 0,
 * an empty list or a new blank entity instead of an exception. Deletion is a two-step
 * find-then-delete-by-id loop. setBillTicketRelationEntity only assembles an entity in memory, and
 * a caller must pass it to insertBillTicketRelation for it to be stored.
 */
package com.calnelor.elephant.wilmar.image.core.domain.ticket.impl;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.BillTicketRelationService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BillTicketRelationEntity;
import com.calnelor.elephant.wilmar.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.wilmar.image.core.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BillTicketRelationServiceImpl implements BillTicketRelationService {


    /**
     * Sole gateway to the entity engine; every read, create and delete below goes through it.
     */
    @Autowired
    private EntityServiceWrapper entityService;

    /**
     * Looks the class up by code on each call rather than caching it, and returns null when the
     * code is not found; callers hand the result straight to the wrapper without checking it.
     */
    private IEntityClass entityClass() {

        Optional<IEntityClass> entityOpt = entityService.loadByCode("billTicketRelation");

        if (!entityOpt.isPresent()) {
            return null;
        }
        return entityOpt.get();
    }

    @Override
    public Long insertBillTicketRelation(BillTicketRelationEntity entity) {

        // The entity is converted to its JSON form before creation; a Left result maps to 0L, so a
        // return of 0 signals that creation failed rather than being a record id.
        Either<String, Long> longEither = entityService.create(entityClass(), BeanUtils.convertJSON(entity));
        if (longEither.isLeft()) {
            return 0L;
        }
        return longEither.get();
    }

    @Override
    public List<BillTicketRelationEntity> selectBillTicketRelation(String repeatTag) {

        // Exact match on repeat_tag with no sort, so every record sharing the tag comes back in
        // the order the engine returns them.
        ConditionQueryRequest queryRequest = new RequestBuilder().field("repeat_tag", ConditionOp.eq, repeatTag).build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(entityClass(), queryRequest);

        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }
        return BeanUtils.convertObject(tuple2Either.get()._2, BillTicketRelationEntity.class);
    }

    @Override
    public BillTicketRelationEntity selectBillTicketRelationOrderByScanTime(String repeatTag) {

        // Ascending scan_create_time puts the earliest scan first, so for records scanned at t1 <
        // t2 the t1 record is the one returned.
        ConditionQueryRequest queryRequest = new RequestBuilder().field("repeat_tag", ConditionOp.eq, repeatTag).sort("scan_create_time", "asc").build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(entityClass(), queryRequest);

        // Neither a failure nor an empty result yields null; the caller gets a blank entity whose
        // fields are unset and must check them to detect absence.
        if (tuple2Either.isLeft()) {
            return new BillTicketRelationEntity();
        }

        List<BillTicketRelationEntity> billTicketRelationEntities = BeanUtils.convertObject(tuple2Either.get()._2, BillTicketRelationEntity.class);

        return ValidatorUtil.isNotEmpty(billTicketRelationEntities) ? billTicketRelationEntities.get(0) : new BillTicketRelationEntity();
    }

    @Override
    public List<BillTicketRelationEntity> selectNotSelfBillTicketRelation(String repeatTag, Long ticketId) {

        // The ne condition on ticket_id drops the caller's own ticket: if tickets 5 and 7 share a
        // tag and ticketId is 5, only ticket 7's record is returned.
        ConditionQueryRequest queryRequest = new RequestBuilder().field("repeat_tag", ConditionOp.eq, repeatTag).field("ticket_id", ConditionOp.ne, ticketId).build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(entityClass(), queryRequest);

        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }
        return BeanUtils.convertObject(tuple2Either.get()._2, BillTicketRelationEntity.class);
    }

    @Override
    public BillTicketRelationEntity selectBillTicketRelationByTicketId(String repeatTag, Long ticketId) {

        // Both conditions must match; if several records still qualify, only the first is returned
        // and the rest are ignored.
        ConditionQueryRequest queryRequest = new RequestBuilder().field("repeat_tag", ConditionOp.eq, repeatTag).field("ticket_id", ConditionOp.eq, ticketId).build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(entityClass(), queryRequest);

        if (tuple2Either.isLeft()) {
            return new BillTicketRelationEntity();
        }

        List<BillTicketRelationEntity> billTicketRelationEntities = BeanUtils.convertObject(tuple2Either.get()._2, BillTicketRelationEntity.class);
        return ValidatorUtil.isNotEmpty(billTicketRelationEntities) ? billTicketRelationEntities.get(0) : new BillTicketRelationEntity();
    }

    @Override
    public Integer deleteBillTicketRelation(Long ticketId, String ticketCode) {

        // Matches on ticket_id and ticket_code, not on repeat tag, so every relation of that
        // ticket is removed whatever tag it carries.
        ConditionQueryRequest queryRequest = new RequestBuilder().field("ticket_id", ConditionOp.eq, ticketId).field("ticket_code", ConditionOp.eq, ticketCode).build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(entityClass(), queryRequest);

        if (tuple2Either.isLeft()) {
            return 0;
        }

        // Each row id is read through toString and Long.valueOf, and the result of each deleteOne
        // is not inspected.
        tuple2Either.get()._2.stream().forEach(r -> entityService.deleteOne(entityClass(), Long.valueOf(r.get("id").toString())));

        // Returns how many rows the query found, which is not a confirmed count of deletions.
        return tuple2Either.get()._2.size();
    }

    @Override
    public BillTicketRelationEntity setBillTicketRelationEntity(Long ticketId, String ticketCode, String repeatTag, Long tenantId, String billCode, String userName, Date scanCreateTime, String batchNo) {
        BillTicketRelationEntity entity = new BillTicketRelationEntity();
        entity.setBillCode(billCode);
        entity.setTenant(tenantId);
        entity.setRepeatTag(repeatTag);
        entity.setRepeatUserName(userName);
        entity.setTicketCode(ticketCode);
        entity.setTicketId(ticketId);
        entity.setScanCreateTime(scanCreateTime);
        entity.setBatchNo(batchNo);
        return entity;
    }
}
