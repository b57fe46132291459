/*
 * Stores and reads bill-to-ticket relation records through EntityServiceWrapper, under the entity
 * class looked up by the code billTicketRelation. Each query method builds a ConditionQueryRequest
 * with RequestBuilder and passes it to findByCondition with that class. The returned rows, the
 * second element of the Tuple2, are turned into BillTicketRelationEntity objects by BeanUtils. A
 * failure arrives as the Left side of an Either and becomes a neutral value (0, an empty list or a
 * blank entity), so callers cannot tell a failure from an empty result. No state is cached, and
 * the entity class is looked up again on every call.
 */
package com.calnelor.elephant.image.core.domain.ticket.impl;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.domain.ticket.BillTicketRelationService;
import com.calnelor.elephant.image.core.repository.model.BillTicketRelationEntity;
import com.calnelor.elephant.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.metadata.EntityMeta;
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

    @Autowired
    private EntityServiceWrapper entityService;

    /**
     * Looks the entity class up on each call. When the code is not found it yields null, and
     * callers hand that to the wrapper as it is.
     */
    private IEntityClass entityClass(){
        Optional<IEntityClass> entityOpt = entityService.loadByCode("billTicketRelation");
        if(!entityOpt.isPresent()){
           return null;
        }
        return entityOpt.get();
    }

    @Override
    public Long insertBillTicketRelation(BillTicketRelationEntity entity) {
        // The entity is serialized to JSON by BeanUtils before create. A Left result becomes 0, so
        // 0 is the marker for "no id".
        Either<String, Long> longEither = entityService.create(entityClass(), BeanUtils.convertJSON(entity));
        if(longEither.isLeft()){
            return 0L;
        }
        return longEither.get();
    }

    @Override
    public List<BillTicketRelationEntity> selectBillTicketRelation(String reapeatTag) {
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("repeat_tag", ConditionOp.eq, reapeatTag)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(entityClass(), queryRequest);
        if(tuple2Either.isLeft()){
            return Collections.emptyList();
        }
        return BeanUtils.convertObject(tuple2Either.get()._2, BillTicketRelationEntity.class);
    }

    @Override
    public BillTicketRelationEntity selectBillTicketRelationOrderByScanTime(String reapeatTag) {
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("repeat_tag", ConditionOp.eq, reapeatTag)
                .sort(EntityMeta.BillTicketRelation.SCAN_CREATE_TIME.code(),"asc")
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(entityClass(), queryRequest);
        if(tuple2Either.isLeft()){
            return new BillTicketRelationEntity();
        }
        List<BillTicketRelationEntity> billTicketRelationEntities =  BeanUtils.convertObject(tuple2Either.get()._2, BillTicketRelationEntity.class);
        // A failed query and a query with no match both give a new empty entity, never null, so
        // callers must test its fields rather than the reference.
        return ValidatorUtil.isNotEmpty(billTicketRelationEntities) ? billTicketRelationEntities.get(0) : new BillTicketRelationEntity();
    }

    @Override
    public List<BillTicketRelationEntity> selectNotSelfBillTicketRelation(String reapeatTag, Long ticketId) {
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("repeat_tag", ConditionOp.eq, reapeatTag)
                .field("ticket_id", ConditionOp.ne, ticketId)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(entityClass(), queryRequest);
        if(tuple2Either.isLeft()){
            return Collections.emptyList();
        }
        return BeanUtils.convertObject(tuple2Either.get()._2, BillTicketRelationEntity.class);
    }

    @Override
    public BillTicketRelationEntity selectBillTicketRelationByTicketId(String reapeatTag, Long ticketId) {
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("repeat_tag", ConditionOp.eq, reapeatTag)
                .field("ticket_id", ConditionOp.eq, ticketId)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(entityClass(), queryRequest);
        if(tuple2Either.isLeft()){
            return new BillTicketRelationEntity();
        }
        List<BillTicketRelationEntity> billTicketRelationEntities =  BeanUtils.convertObject(tuple2Either.get()._2, BillTicketRelationEntity.class);
        // When several rows match both tag and ticket, only the first row returned is used. No
        // sort is set here, so which row comes first is left to the store.
        return ValidatorUtil.isNotEmpty(billTicketRelationEntities) ? billTicketRelationEntities.get(0) : new BillTicketRelationEntity();

    }

    @Override
    public Integer deleteBillTicketRelation(Long ticketId, String ticketCode) {
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("ticket_id", ConditionOp.eq, ticketId)
                .field("ticket_code", ConditionOp.eq, ticketCode)
                .build();
        // Deletion takes two steps: rows matching both ticket id and ticket code are fetched, then
        // each one is removed by its id field.
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(entityClass(), queryRequest);
        if(tuple2Either.isLeft()){
            return 0;
        }
        tuple2Either.get()._2.stream().forEach(r ->{
            // Each id is read through toString and Long.valueOf. An id that does not parse as a
            // long throws NumberFormatException partway through, and the rows already deleted stay
            // deleted.
            entityService.deleteOne(entityClass(), Long.valueOf(r.get("id").toString()));
        });
        // The count is the number of rows fetched; the results of deleteOne are not inspected.
        return tuple2Either.get()._2.size();
    }

    @Override
    public BillTicketRelationEntity setBillTicketRelationEntity(Long ticketId,
                                                                String ticketCode,
                                                                String repeatTag,
                                                                Long tenantId,
                                                                String billCode,
                                                                String repeatUserName,
                                                                Date scanCreateTime,
                                                                String batchNo){
        // Only builds an entity in memory from the arguments. Nothing is stored until the entity
        // is passed to insertBillTicketRelation.
        BillTicketRelationEntity entity = new BillTicketRelationEntity();
        entity.setBillCode(billCode);
        entity.setTenant(tenantId);
        entity.setRepeatTag(repeatTag);
        entity.setRepeatUserName(repeatUserName);
        entity.setTicketCode(ticketCode);
        entity.setTicketId(ticketId);
        entity.setScanCreateTime(scanCreateTime);
        entity.setBatchNo(batchNo);
        return entity;
    }
}
