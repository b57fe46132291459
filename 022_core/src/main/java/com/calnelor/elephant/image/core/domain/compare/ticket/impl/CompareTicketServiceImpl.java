/*
 * Stores, queries, updates and deletes ticket records through an entity service whose calls return
 * vavr Either values, and turns a Left into 0, null or an empty list. Methods work on one of two
 * kinds of entity class. One is the shared compare-ticket class, which holds a base row for every
 * ticket. The other is a per-ticket-code class resolved by code, and deletions also clear detail
 * rows found under that code with "Detail" appended. Other methods build the field maps for
 * recognition results, bill hooking, commit state and duplicate checks, and compare two ticket
 * maps field by field using per-type configs read from the tenant dictionary. Page definitions are
 * cached in Redis.
 */
package com.calnelor.elephant.image.core.domain.compare.ticket.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.api.client.util.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.enums.bill.BackReasonEnum;
import com.calnelor.elephant.basecommon.enums.bill.BackTypeEnum;
import com.calnelor.elephant.basecommon.enums.bill.CalculateStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CommitStatusEnum;
import com.calnelor.elephant.basecommon.enums.ticket.ExceptionStatusEnum;
import com.calnelor.elephant.basecommon.enums.ticket.InvoiceTypeEnum;
import com.calnelor.elephant.basecommon.enums.ticket.TicketReservedEnum;
import com.calnelor.elephant.basecommon.enums.ticket.WarningStatusEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketCompareConfig;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.consts.RedisKey;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.elephant.image.core.business.enums.TicketCompareCheckTypeEnum;
import com.calnelor.elephant.image.core.domain.common.TicketSupport;
import com.calnelor.elephant.image.core.domain.compare.ticket.CompareTicketDetailService;
import com.calnelor.elephant.image.core.domain.compare.ticket.CompareTicketService;
import com.calnelor.elephant.image.core.expand.bean.TicketRecogBean;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.elephant.image.core.util.EntityServiceExWrapper;
import com.calnelor.elephant.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.dict.InvoiceType;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.EmptyValue;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.UltPageBoItem;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * The only state is the injected collaborators, so calls do not depend on one another except where
 * a method's own steps require an order.
 */
@Service
@SuppressWarnings("ALL")
public class CompareTicketServiceImpl implements CompareTicketService {

    private final static Logger log = LoggerFactory.getLogger(CompareTicketServiceImpl.class);

    /**
     * Main entity store used for every create, update, find, delete and count call; a Left result
     * carries an error string and a Right carries the data.
     */
    @Autowired
    private EntityServiceWrapper entityService;

    /**
     * Used here only to load page definitions by page code and tenant code when the Redis cache
     * misses.
     */
    @Autowired
    private EntityServiceExWrapper entityServiceEx;

    /**
     * Holds page-definition lists as JSON strings under a key built from tenant id, tenant code
     * and page code.
     */
    @Autowired
    private RedisUtils redisUtils;

    /**
     * Resolves detail entity classes by code and deletes detail rows for a ticket id; it may
     * return null when a code has no detail class.
     */
    @Autowired
    private CompareTicketDetailService ticketDetailService;

    /**
     * Source of the dictionary entries that become the per-type field-comparison configs.
     */
    @Autowired
    private ConfigService configService;

    /**
     * Performs the image-id lookup for base tickets that selectBaseTicketByImageID delegates to
     * it.
     */
    @Autowired
    private TicketSupport ticketSupport;

    /**
     * Resolves the shared compare-ticket class again on every call; Optional.get throws
     * NoSuchElementException when no class is registered for the code, so callers get an exception
     * rather than a Left.
     */
    private IEntityClass compareTicketEntityClass() {
        Optional<IEntityClass> entityOpt = entityService.loadByCode(EntityMeta.CompareTicket.code());
        return entityOpt.get();
    }

    /**
     * Resolves the entity class for any ticket code and throws NoSuchElementException when the
     * code is not registered, so an unknown code fails before any query runs.
     */
    private IEntityClass entityClass(String ticketCode) {
        Optional<IEntityClass> entityOpt = entityService.loadByCode(ticketCode);
        return entityOpt.get();
    }


    /**
     * The entity is converted to a JSON field map before creation; the result is the new id, or 0L
     * when creation returns a Left, so 0 is the failure signal.
     */
    @Override
    public Long insertBaseTicket(TicketEntity entity) {
        Either<String, Long> longEither = entityService.create(compareTicketEntityClass(), BeanUtils.convertJSON(entity));
        if (longEither.isLeft()) return 0L;
        return longEither.get();
    }

    /**
     * Updates by the entity's own id with every converted field and returns the count reported by
     * the store, or 0 on a Left.
     */
    @Override
    public Integer updateBaseTicket(TicketEntity entity) {
        Either<String, Integer> integerEither = entityService.updateById(compareTicketEntityClass(), entity.getId(), BeanUtils.convertJSON(entity));
        if (integerEither.isLeft()) return 0;
        return integerEither.get();
    }

    /**
     * The record is loaded first because its ticket_code decides which detail class
     * deleteBaseMainDetail must clear; the result is 1 once that step has run, whatever it
     * actually deleted.
     */
    @Override
    public Integer deleteBaseTicketByID(Long ticketID) {
        Either<String, Map<String, Object>> mapEither = entityService.findOne(compareTicketEntityClass(), ticketID);
        if (mapEither.isLeft()) return 0;
        deleteBaseMainDetail(mapEither.get());
        return 1;
    }

    @Override
    public Integer deleteBaseTicketByIds(List<Long> ticketIdList) {
        // An empty or null list returns 0 without touching the store.
        if (CollectionUtils.isEmpty(ticketIdList)) return 0;

        // An empty request builder adds no extra conditions, so the lookup is filtered only by the
        // given ids; ids with no record are skipped.
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByConditionWithIds(compareTicketEntityClass(), ticketIdList, new RequestBuilder().build());

        if (tuple2Either.isLeft()) {
            return 0;
        }

        tuple2Either.get()._2.stream().forEach(r-> {
            deleteBaseMainDetail(r);
        });

        // The count is the number of records found, not the number of deletions confirmed by the
        // store.
        return tuple2Either.get()._2.size();
    }


    @Override
    public Integer deleteTicketByIds(List<Long> ticketIdList, String ticketCode) {
        if (CollectionUtils.isEmpty(ticketIdList)) {
            return 0;
        }

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByConditionWithIds(entityClass(ticketCode), ticketIdList, new RequestBuilder().build());

        if (tuple2Either.isLeft()) {
            return 0;
        }

        tuple2Either.get()._2.stream().forEach(r-> {
            // The id is read through toString, so Long, Integer or string values all parse, but a
            // row without an id throws a NullPointerException.
            Long ticketId = Long.valueOf(r.get("id").toString());
            entityService.deleteOne(entityClass(ticketCode), ticketId);
            IEntityClass entityClass = ticketDetailService.entityDetailClass(ticketCode + "Detail");
            // The return exits only the lambda for this row, so the loop goes on to the next
            // record with only the main row deleted.
            if (null == entityClass) {
                return;
            }
            ticketDetailService.deleteTicketDetail(entityClass, ticketId);
        });

        return tuple2Either.get()._2.size();
    }


    @Override
    public Integer updateBaseTicketImageID(Long imageID, Long ticketID) {
        // Only image_id is put in the update map, so no other field is passed to the store.
        Map<String, Object> param = Maps.newHashMap();
        param.put("image_id", imageID);
        Either<String, Integer> updateEither = entityService.updateById(compareTicketEntityClass(), ticketID, param);
        if (updateEither.isLeft()) return 0;
        return updateEither.get();
    }

    @Override
    public List<TicketEntity> selectBaseTicketByImageID(Long imageID) {
        return ticketSupport.selectBaseTicketByImageId(compareTicketEntityClass(), imageID);
    }

    @Override
    public List<Map<String, Object>> selectTicketByImageIds(Long tenantId, final List<Long> imageIds) {
        // Returns an empty list before querying when there are no image ids, since an empty "in"
        // condition is never sent.
        if(CollectionUtils.isEmpty(imageIds)){
            return Collections.emptyList();
        }
        // Tenant and image conditions are combined, so images of other tenants are not returned
        // even if their ids are passed.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("image_id", ConditionOp.in, imageIds)
                .build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(compareTicketEntityClass(), queryRequest);

        if (tuple2Either.isLeft()) return Collections.emptyList();
        return tuple2Either.get()._2;
    }

    @Override
    public List<TicketEntity> selectBaseTicket(Long imageID, String ticketCode) {
        // A null image id or empty ticket code returns an empty list without a query.
        if (null == imageID || StringHelp.safeIsEmpty(ticketCode)) {
            return Collections.emptyList();
        }

        // The ticket_code column of the shared class is filtered here, not a per-code class, so
        // only base rows are returned.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("image_id", ConditionOp.eq, imageID)
                .field("ticket_code", ConditionOp.eq, ticketCode)
                .build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(compareTicketEntityClass(), queryRequest);

        if (tuple2Either.isLeft()) return Collections.emptyList();

        return BeanUtils.convertObject(tuple2Either.get()._2, TicketEntity.class);
    }

    @Override
    public List<TicketEntity> selectBaseTicket(Long tenantID, List<Long> ticketDataIds) {
        if (CollectionUtils.isEmpty(ticketDataIds)) {
            return Collections.emptyList();
        }

        // The id lookup carries no tenant condition, which is why rows are filtered by tenant
        // after conversion.
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByConditionWithIds(compareTicketEntityClass(), ticketDataIds, new RequestBuilder().build());

        if (tuple2Either.isLeft()) return Collections.emptyList();

        List<TicketEntity> ticketEntityList = BeanUtils.convertObject(tuple2Either.get()._2, TicketEntity.class);
        // 只返回属于指定租户的数据
        ticketEntityList.removeIf(entity -> !entity.getTenantId().equals(tenantID));

        return ticketEntityList;
    }

    @Override
    public List<Map<String, Object>> selectTicketByImageID(Long imageID, String ticketCode) {
        // No null checks here, so a null code fails in entityClass and a null image id is passed
        // to the query as is.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("image_id", ConditionOp.eq, imageID)
                .build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(entityClass(ticketCode), queryRequest);

        if (tuple2Either.isLeft()) return Collections.emptyList();
        return tuple2Either.get()._2;
    }

    @Override
    public List<Map<String, Object>> selectTicketByImageIdsAndCode(Long tenantId, List<Long> imageIds, String entityCode) {
        // Returns a new mutable list, not the shared immutable empty list, when ids or entity code
        // are empty or when the query fails.
        if (ValidatorUtil.isEmpty(imageIds) || ValidatorUtil.isEmpty(entityCode)) {
            return new ArrayList<>();
        }
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("image_id", ConditionOp.in, imageIds)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass(entityCode), queryRequest);
        if (either.isLeft()) {
            return new ArrayList<>();
        }
        return either.get()._2;
    }

    @Override
    public List<TicketEntity> selectBaseTicketByImageIds(Long tenantId, List<Long> imageIds) {

        // An empty id list short-circuits to an empty result, like the map-returning variant, but
        // here the rows are converted to TicketEntity.
        if (CollectionUtils.isEmpty(imageIds)) {
            return Collections.emptyList();
        }

        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("image_id", ConditionOp.in, imageIds)
                .build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(compareTicketEntityClass(), queryRequest);

        if (tuple2Either.isLeft()) return Collections.emptyList();
        return BeanUtils.convertObject(tuple2Either.get()._2, TicketEntity.class);
    }

    @Override
    public TicketEntity selectBaseTicketById(Long ticketID) {
        // A null id returns null without a lookup; a failed lookup also returns null, so callers
        // cannot tell the two apart.
        if (null == ticketID) return null;
        Either<String, Map<String, Object>> mapEither = entityService.findOne(compareTicketEntityClass(), ticketID);
        if (mapEither.isLeft()) return null;
        return BeanUtils.convertObject(mapEither.get(), TicketEntity.class);
    }

    @Override
    public List<Map<String, Object>> selectByTicketType(Long tenantId, String ticketCode) {
        // Lists the shared base rows of one ticket code for a tenant, returning raw field maps
        // rather than entities.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("ticket_code", ConditionOp.eq, ticketCode)
                .build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(compareTicketEntityClass(), queryRequest);

        if (tuple2Either.isLeft()) return Collections.emptyList();
        return tuple2Either.get()._2;
    }

    @Override
    public Integer checkRequestUpdate(Long ticketID, String ticketCode, String userName, Long userID, String taskID, Integer checkStatus, String checkRemark) {
        // Stamps the request time in epoch milliseconds and records who asked and under which
        // task; the caller's status and remark are written as given.
        Map<String, Object> param = Maps.newHashMap();
        param.put("check_user_id", userID);
        param.put("check_user_name", userName);
        param.put("check_request_time", System.currentTimeMillis());
        param.put("check_status", checkStatus);
        param.put("check_task_id", taskID);
        param.put("check_remark", checkRemark);

        Either<String, Integer> updateEither = null;
        // The fixed compare-ticket code goes to the shared class and any other code to its own
        // per-code class, so the same ticket id is updated in whichever class the code names.
        if (EntityMeta.CompareTicket.code().equals(ticketCode)) {
            updateEither = entityService.updateById(compareTicketEntityClass(), ticketID, param);
        }else{
            updateEither = entityService.updateById(entityClass(ticketCode), ticketID, param);
        }

        if (updateEither.isLeft()) return 0;
        return updateEither.get();
    }

    @Override
    public Integer chechResponseUpdate(final Long ticketID, final String ticketCode, int checkStatus, String remark, final Map<String, Object> paramMap) {
        // The response time, status and remark are written first, so any non-empty value in
        // paramMap with the same key replaces them.
        Map<String, Object> param = Maps.newHashMap();
        param.put("check_response_time", System.currentTimeMillis());
        param.put("check_status", checkStatus);
        param.put("check_remark",remark);

        if(null!=paramMap && paramMap.size()>0){
            paramMap.entrySet().stream().forEach(r->{
                // Only non-empty values are copied, so a blank entry cannot clear a field set
                // above. Example: paramMap {check_remark:"", x:1} keeps the remark argument and
                // adds x=1.
                if(ValidatorUtil.isNotEmpty(r.getValue())){
                    param.put(r.getKey(),r.getValue());
                }
            });
        }

        // This runs after the copy loop, so remark is always sent, as null when paramMap is null
        // or lacks the key, even if the loop skipped it as empty.
        param.put("remark", null != paramMap ? paramMap.get("remark") : null);

        Either<String, Integer> updateEither = null;
        if (EntityMeta.CompareTicket.code().equals(ticketCode)) {
            updateEither = entityService.updateById(compareTicketEntityClass(), ticketID, param);
        }else{
            updateEither = entityService.updateById(entityClass(ticketCode), ticketID, param);
        }
        if (updateEither.isLeft()) return 0;
        return updateEither.get();
    }

    @Override
    public Integer deleteBaseTicketByImageID(Long imageID) {
        // A null image id returns 0 without querying.
        if (null == imageID) {
            return 0;
        }
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("image_id", ConditionOp.eq, imageID)
                .build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(compareTicketEntityClass(), queryRequest);

        if (tuple2Either.isLeft()) return 0;
        // Each matched base row goes through deleteBaseMainDetail, which decides per row whether
        // detail rows must be cleared as well.
        tuple2Either.get()._2.stream().forEach(r->{
            deleteBaseMainDetail(r);
        });

        return tuple2Either.get()._2.size();
    }

    /**
     * The row must carry id and ticket_code, or toString throws a NullPointerException. When no
     * detail class exists for the code, only the base row is deleted. Otherwise the per-code row
     * with the same id is read through selectByParentTicketID. If that read fails, nothing is
     * deleted. If it succeeds, the base row is deleted and the details are cleared using the id of
     * the per-code row.
     */
    private void deleteBaseMainDetail(final Map<String, Object> r) {
        Long parTicketId = Long.valueOf(r.get("id").toString());
        String ticketCode = r.get("ticket_code").toString();

        IEntityClass entityClass = ticketDetailService.entityDetailClass(ticketCode + "Detail");
        if (null == entityClass) {
            entityService.deleteOne(compareTicketEntityClass(), parTicketId);
            return;
        }

        Map<String, Object> entityMap = selectByParentTicketID(EntityMeta.CompareTicket.code(), ticketCode, parTicketId);
        if(null == entityMap) return;
        entityService.deleteOne(compareTicketEntityClass(), parTicketId);
        ticketDetailService.deleteTicketDetail(entityClass, Long.valueOf(entityMap.get("id").toString()));
    }

    @Override
    public Integer deleteBaseTicketByImageIds(List<Long> imageIds) {
        // An empty list returns 0 without querying, so deleting by an empty image set never
        // matches all rows.
        if (CollectionUtils.isEmpty(imageIds)) {
            return 0;
        }

        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("image_id", ConditionOp.in, imageIds)
                .build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(compareTicketEntityClass(), queryRequest);

        if (tuple2Either.isLeft()) return 0;

        tuple2Either.get()._2.stream().forEach(r->{
            deleteBaseMainDetail(r);
        });
        // The count is the number of rows matched, not the number of deletions confirmed.
        return tuple2Either.get()._2.size();
    }

    @Override
    public Integer updateBaseTicketBillCodeByImageIds(List<Long> imageIdList, Long tenantId, BaseBillEntity baseBillEntity) {
        // An empty image list returns 0 before building the "in" condition.
        if (CollectionUtils.isEmpty(imageIdList)) {
            return 0;
        }

        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("image_id", ConditionOp.in, imageIdList)
                .field("tenant_id", ConditionOp.eq, tenantId)
                .build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(compareTicketEntityClass(), queryRequest);

        if (tuple2Either.isLeft()) return 0;

        // Each matched base row gets its own update map, and the update results are ignored; the
        // method reports the number of matched rows.
        tuple2Either.get()._2.stream().forEach(r->{
            Map<String, Object> entityMap = Maps.newHashMap();
            // A bill with a non-empty bill code hooks the tickets; a null bill or a blank code
            // unhooks them through the else branch.
            if(baseBillEntity != null && ! ValidatorUtil.isEmpty(baseBillEntity.getBillCode())){
                entityMap.put("bill_code", baseBillEntity.getBillCode());
                entityMap.put("billOTMTicket.id", baseBillEntity.getId());
                entityMap.put("is_hooked", YesOrNoEnum.YES.getCode());
                // The hook time is the current epoch milliseconds, so re-hooking the same tickets
                // overwrites the earlier time.
                entityMap.put(EntityMeta.Ticket.HOOK_TIME.code(), System.currentTimeMillis());
                entityMap.put(EntityMeta.Ticket.BILL_SYSTEM_SOURCE.code(), baseBillEntity.getSystemSource());
                entityMap.put(EntityMeta.Ticket.BILL_O_T_M_TICKET_ID.code(), baseBillEntity.getId());
                entityMap.put("is_cover", YesOrNoEnum.YES.getCode());

                entityMap.put("org_id", baseBillEntity.getOrgId());
                entityMap.put("org_code", baseBillEntity.getOrgCode());
                entityMap.put("org_name", baseBillEntity.getOrgName());
                // Both bill_entity_code and bill_type_code are filled from the bill's type code.
                entityMap.put("bill_entity_code", baseBillEntity.getBillTypeCode());
                entityMap.put("bill_type_code", baseBillEntity.getBillTypeCode());

            }else{
                // Unhooking writes "-" and 0L placeholders, and sends EmptyValue for hook time and
                // bill source so those fields are cleared rather than left with old values.
                entityMap.put("bill_code", "-");
                entityMap.put("billOTMTicket.id", 0L);
                entityMap.put("is_hooked", YesOrNoEnum.NO.getCode());
                entityMap.put(EntityMeta.Ticket.HOOK_TIME.code(), EmptyValue.emptyValue);
                entityMap.put(EntityMeta.Ticket.BILL_SYSTEM_SOURCE.code(), EmptyValue.emptyValue);
                entityMap.put(EntityMeta.Ticket.BILL_O_T_M_TICKET_ID.code(), 0L);
                entityMap.put("is_cover", YesOrNoEnum.NO.getCode());
                // The org fields are not reset in this branch, so an unhooked ticket keeps the org
                // written by its last hook.
                entityMap.put("bill_entity_code", "-");
                entityMap.put("bill_type_code", "-");


                // is_add is reset only when unhooking; the hooking branch leaves it unchanged.
                entityMap.put("is_add", YesOrNoEnum.NO.getCode());
            }
            entityService.updateById(compareTicketEntityClass(), Long.valueOf(r.get("id").toString()), entityMap);
        });
        return tuple2Either.get()._2.size();
    }

    @Override
    public List<TicketEntity> selectTicketList(List<Long> ticketIds, String ticketCode) {
        // An empty id list returns an empty list; otherwise rows are read from the per-code class
        // and converted to TicketEntity.
        if (CollectionUtils.isEmpty(ticketIds)) {
            return Collections.emptyList();
        }

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByConditionWithIds(entityClass(ticketCode), ticketIds, new RequestBuilder().build());

        if (tuple2Either.isLeft()) return Collections.emptyList();

        return BeanUtils.convertObject(tuple2Either.get()._2, TicketEntity.class);
    }

    @Override
    public Integer updateTicketExceInfo(Long ticketID, String ticketCode, Integer exceStatus, String exceInfo, Integer warnStatus, String warnInfo) {
        // Writes exception and warning status together with their messages as one update to the
        // per-code class; 0 means the store returned a Left.
        Map<String, Object> param = Maps.newHashMap();
        param.put("exception_status", exceStatus);
        param.put("exception_info", exceInfo);
        param.put("warning_status", warnStatus);
        param.put("warning_info", warnInfo);
        Either<String, Integer> updateEither = entityService.updateById(entityClass(ticketCode), ticketID, param);
        if (updateEither.isLeft()) return 0;
        return updateEither.get();
    }

    /**
     * 识别结果保存多张票的数据
     */
    @Override
    public void insertTicketManyData(TicketRecogBean recogBean) {
        // The existing multi-ticket row for the image is looked up first, so repeated recognition
        // of the same image updates that row instead of creating a second one.
        List<Map<String, Object>> mapList = selectTicketByImageID(recogBean.getImageId(), EntityMeta.CompareTicketMany.code());
        Map<String, Object> entityMap = Maps.newHashMap();
        Long ticketID = null;
        if (!CollectionUtils.isEmpty(mapList)) {
            // The first existing row's full field map is reused, so its stored fields, including
            // id, go back into the update along with the new values.
            entityMap = mapList.get(0);
            ticketID = Long.valueOf(mapList.get(0).get("id").toString());
        }
        // Example: a recognition list of three entries gives image_num 3; a null list gives 0.
        entityMap.put("image_num", null == recogBean.getRecogList() ? 0 : recogBean.getRecogList().size());
        entityMap.put("check_status", CheckStatusEnum.NOT_CHECK.getCode());
        if (ValidatorUtil.isNotEmpty(recogBean.getRecogList())) {
            // Only the first recognition entry supplies the shared bill, serial, source, user and
            // org fields, even when the list has several entries.
            Map<String, Object> recogJson = recogBean.getRecogList().get(0);
            entityMap.put("bill_entity_code", recogJson.get("bill_entity_code"));
            // bill_type_code is filled from the same bill_entity_code key as bill_entity_code.
            entityMap.put("bill_type_code", recogJson.get("bill_entity_code"));
            entityMap.put("serial_number", recogJson.get("serial_number"));
            entityMap.put("system_orig", recogJson.get("image_source"));
            entityMap.put("system_source", recogJson.get("image_source"));

            entityMap.put("bill_code", recogJson.get("bill_code"));
            entityMap.put("billOTMTicket.id", recogJson.get("billOTMImage.id"));
            entityMap.put("create_user_code", recogJson.get("create_user_code"));
            entityMap.put("imageOTMTicket.id", recogBean.getImageId());


            entityMap.put("org_id", recogJson.get("org_id"));
            entityMap.put("org_code", recogJson.get("org_code"));
            entityMap.put("org_name", recogJson.get("org_name"));

            // The invoice type is set to the multi type only when there is at least one
            // recognition entry.
            entityMap.put(EntityMeta.Ticket.INVOICE_TYPE.code(), InvoiceType.MULTI.getCode());
        }

        // A non-null ticketID makes addTicketByCode update the found row; a null one makes it
        // create a new row.
        this.addTicketByCode(entityMap, EntityMeta.CompareTicketMany.code(), ticketID, recogBean);
    }

    /**
     * 是否可以重复票据（返回值表示需要进行重复处理的,不需要则为空集合）
     */
    @Override
    public List<Map<String, Object>> isCheckRepeatTicketData(final String ticketCode, final Long imageID, final Long tenantID, final JSONObject recogJson, final String configField, final boolean isMore) {
        // With no configured fields and isMore true, no duplicate check is needed and an empty
        // list is returned. With isMore false, the query still runs on tenant and image alone.
        if(ValidatorUtil.isEmpty(configField) && isMore){
            return Lists.newArrayList();
        }

        RequestBuilder builder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantID)
                .field("image_id", ConditionOp.eq, imageID);

        if(!StringHelp.safeIsEmpty(configField)){
            // Config entries are split on commas without trimming, so a listed field matches a
            // recognized key only when it is spelled exactly the same.
            List<String> fields = Arrays.stream(configField.split(",")).collect(Collectors.toList());
            // Only keys present both in the recognized JSON and in the config become equality
            // conditions. Example: config "invoice_no,invoice_code" with only invoice_no
            // recognized queries tenant, image and invoice_no.
            recogJson.entrySet().forEach(r-> {
                if(fields.contains(r.getKey())){
                    builder.field(r.getKey(), ConditionOp.eq,r.getValue());
                }
            });
        }

        ConditionQueryRequest queryRequest = builder.build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(entityClass(ticketCode), queryRequest);

        if (tuple2Either.isLeft()) return Collections.emptyList();
        return tuple2Either.get()._2;
    }

    /**
     * 判断是否存在已经关联的票
     * @param ticketCode    票CODE
     * @param tenantID      租户ID
     * @param entityMap   参数
     */
    @Override
    public List<Map<String, Object>> getRepeatHookedTicketData(final String ticketCode, final Long tenantID, final Map<String, Object> entityMap,
                                                               final String configField,
                                                               final RequestBuilder builder) {
        // Returns an empty list before querying when no fields are configured or the map is empty,
        // so without configuration no hooked duplicate is ever reported.
        if(StringHelp.safeIsEmpty(configField)){
            return Collections.emptyList();
        }

        if(ValidatorUtil.isEmpty(entityMap)){
            return Collections.emptyList();
        }

        // A caller-supplied builder is used as is and gains the tenant and field conditions, so
        // its extra conditions combine with these and the builder is changed for the caller too.
        RequestBuilder newBuilder = builder;
        if(newBuilder==null){
            newBuilder = new RequestBuilder();
        }

        newBuilder.field("tenant_id", ConditionOp.eq, tenantID);
        List<String> fields = Arrays.stream(configField.split(",")).collect(Collectors.toList());
        // Every configured field must be present and non-blank in the map; a single missing one
        // returns an empty list without querying. Example: config "invoice_no,invoice_code" with
        // no invoice_code never queries.
        for(String field : fields){
            if(entityMap.containsKey(field) && StringUtils.isNotBlank(StringHelp.safeToString(entityMap.get(field)))){
                newBuilder.field(field, ConditionOp.eq,entityMap.get(field));
            }else{
                return Collections.emptyList();
            }
        }

        ConditionQueryRequest queryRequest = newBuilder.build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(entityClass(ticketCode), queryRequest);

        if (tuple2Either.isLeft()) return Collections.emptyList();


        // Rows whose copy flag reads as true are dropped; MapUtils.getBoolean gives null for a
        // missing flag, so such rows stay in the result.
        return tuple2Either.get()._2.stream()
                .filter(map -> !Boolean.TRUE.equals(MapUtils.getBoolean(map, EntityMeta.Ticket.COPY_FLAG.code()))).collect(Collectors.toList());
    }

    @Override
    public Map<String, Object> selectByTicketCode(String ticketCode, Long ticketID) {
        // Reads one row from the per-code class and returns null when the lookup fails.
        Either<String, Map<String, Object>> mapEither = entityService.findOne(entityClass(ticketCode), ticketID);
        if (mapEither.isLeft()) return null;
        return mapEither.get();
    }

    @Override
    public Map<String, Object> selectByParentTicketID(String pTicketCode, String sTicketCode, Long pTicketID) {
        // The row is looked up by the given id in the class of sTicketCode, and pTicketCode takes
        // no part in the lookup.
        Either<String, Map<String, Object>> mapEither = entityService.findOne(entityClass(sTicketCode), pTicketID);
        if (mapEither.isLeft()) return null;
        Map<String, Object> resultMap = Maps.newHashMap();
        mapEither.get().entrySet().stream().forEach(r->{
           // Keys starting with the code have the code and one following separator character
           // removed. Example: with code abc, the key abc.name becomes name; other keys are copied
           // unchanged.
           if(r.getKey().startsWith(sTicketCode)){
               String key = r.getKey().substring(sTicketCode.length()+1);
               resultMap.put(key, r.getValue());
           }else{
               resultMap.put(r.getKey(), r.getValue());
           }

        });
        return resultMap;
    }

    @Override
    public Long addTicketByCode(final Map<String, Object> entityMap,final String ticketCode,final Long ticketID,final TicketRecogBean recogBean) {
        // The caller's map is changed in place with image, code, tenant, batch and public flags,
        // and every save through here marks the ticket as not hooked.
        entityMap.put("image_id", recogBean.getImageId());
        entityMap.put("ticket_code", ticketCode);
        entityMap.put("tenant_id", recogBean.getTenantId());
        entityMap.put("batch_no", recogBean.getBatchNo());
        entityMap.put("is_public", recogBean.getIsPublic());
        entityMap.put("is_hooked", YesOrNoEnum.NO.getCode());
        // A non-null id is an update. Its result is ignored, and the method then returns the same
        // id it was given.
        if (null != ticketID) {
            entityMap.put("update_time", System.currentTimeMillis());
            entityMap.put("update_user_id", recogBean.getScanUserId());
            entityMap.put("update_user_name", recogBean.getScanUserName());

            entityService.updateById(entityClass(ticketCode), ticketID, entityMap);

        } else {
            // One timestamp is shared by create_time and scan_time, so the two match on a new row
            // unless the bean carries its own scan time.
            long currentTime = System.currentTimeMillis();
            entityMap.put("create_time", currentTime);
            entityMap.put("create_user_id", recogBean.getScanUserId());
            entityMap.put("create_user_name", recogBean.getScanUserName());
            entityMap.put("scan_user_id", recogBean.getScanUserId());
            entityMap.put("scan_user_name", recogBean.getScanUserName());
            entityMap.put("scan_time", currentTime);
            // When the recognition bean has a scan time, it is written under the ticket scan-time
            // key after the default scan time is set.
            if(recogBean.getScanTime() != null) {
                entityMap.put(EntityMeta.Ticket.SCAN_TIME.code(), recogBean.getScanTime());
            }

            //判断虚拟节点是否存在,存在则删除,不存在不删除
            List<TicketEntity> virtualList = this.selectBaseTicket(recogBean.getImageId(), EntityMeta.CompareTicketVirtual.code());
            if (ValidatorUtil.isNotEmpty(virtualList)) {
                virtualList.forEach(r -> this.deleteBaseTicketByID(r.getId()));
            }

            //判断是否id有效
            if (entityService.findOne(this.entityClass(EntityMeta.CompareImage.code()), recogBean.getImageId()).isLeft()) {
                return null;
            }
            Either<String, Long> iEntityEither = entityService.create(entityClass(ticketCode), entityMap);
            // A successful create returns the new id; a failed create falls through and returns
            // ticketID, which is null on this path.
            if (iEntityEither.isRight()) {
                return iEntityEither.get();
            }

        }
        return ticketID;
    }

    @Override
    public Integer updateTicketByParam(Long ticketID, String ticketCode, Map<String, Object> entityMap) {
        // Sends only the given map to the per-code class and returns the store's count, or 0 on a
        // Left.
        Either<String, Integer> integerEither = entityService.updateById(entityClass(ticketCode), ticketID, entityMap);
        if (integerEither.isLeft()) return 0;
        return integerEither.get();
    }

    @Override
    public Integer deleteTicketByCode(String ticketCode, Long ticketID) {

        // When a detail class exists, detail rows are deleted before the main row, both keyed by
        // the same ticket id; otherwise only the main row is deleted.
        IEntityClass entityClass = ticketDetailService.entityDetailClass(ticketCode + "Detail");
        if (null == entityClass) {
            Either<String, Integer> integerEither = entityService.deleteOne(entityClass(ticketCode), ticketID);
            if (integerEither.isLeft()) return 0;
            return integerEither.get();
        }
        ticketDetailService.deleteTicketDetail(entityClass, ticketID);
        Either<String, Integer> integerEither = entityService.deleteOne(entityClass(ticketCode), ticketID);
        if (integerEither.isLeft()) return 0;
        return integerEither.get();
    }

    @Override
    public Long insertInheritTicketByCode(final String ticketCode,final Map<String, Object> entityMap) {
        // Creates a row in the per-code class from the caller's map as is, with none of the
        // defaults that addTicketByCode adds; null means the create failed.
        Either<String, Long> iEntityEither = entityService.create(entityClass(ticketCode), entityMap);
        if (iEntityEither.isLeft()) return null;
        return iEntityEither.get();
    }

    @Override
    public List<TicketEntity> selectBaseTicketByBillCode(Long tenantId, String billCode) {
        // A blank bill code returns an empty list, so a missing code never matches every row of
        // the tenant.
        if (StringHelp.safeIsEmpty(billCode)) {
            return Collections.emptyList();
        }

        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("bill_code", ConditionOp.eq, billCode)
                .field("tenant_id", ConditionOp.eq, tenantId)
                .build();

        // There is no paging here, so the store's default page size limits how many base rows come
        // back.
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(compareTicketEntityClass(), queryRequest);

        if (tuple2Either.isLeft()) {
            return Collections.EMPTY_LIST;
        }

        return BeanUtils.convertObject(tuple2Either.get()._2, TicketEntity.class);
    }

    @Override
    public List<TicketEntity> selectBaseTicketByBillCode(Long tenantId, String billCode, Integer pageNo, Integer pageSize) {
        if (StringHelp.safeIsEmpty(billCode)) {
            return Collections.emptyList();
        }

        // Page number and size are passed through to the store unchanged.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("bill_code", ConditionOp.eq, billCode)
                .field("tenant_id", ConditionOp.eq, tenantId)
                .pageNo(pageNo)
                .pageSize(pageSize)
                .build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(compareTicketEntityClass(), queryRequest);

        if (tuple2Either.isLeft()) {
            return Collections.EMPTY_LIST;
        }

        return BeanUtils.convertObject(tuple2Either.get()._2, TicketEntity.class);
    }

    @Override
    public List<TicketEntity> selectBaseTicketByBillCode(Long tenantId, String billCode, Integer pageNo, Integer pageSize,String notEqTicketCode) {
        if (StringHelp.safeIsEmpty(billCode)) {
            return Collections.emptyList();
        }

        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("bill_code", ConditionOp.eq, billCode)
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("ticket_code", ConditionOp.ne, notEqTicketCode)
                .pageNo(pageNo)
                .pageSize(pageSize)
                .build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(compareTicketEntityClass(), queryRequest);

        if (tuple2Either.isLeft()) {
            return Collections.EMPTY_LIST;
        }

        return BeanUtils.convertObject(tuple2Either.get()._2, TicketEntity.class);
    }

    @Override
    public Map<String, List<Map<String, Object>>> selectTicketByBillCode(Long tenantId, String billCode) {
        // The base rows only decide which ticket codes the bill has and how many rows each has;
        // the returned data comes from each code's own class.
        List<TicketEntity> ticketEntities = selectBaseTicketByBillCode(tenantId, billCode);
        if (ValidatorUtil.isEmpty(ticketEntities)) {
            return new HashMap<>();
        }
        Map<String, List<TicketEntity>> ticketMap = ticketEntities.stream().collect(Collectors.groupingBy(TicketEntity::getTicketCode));
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        ticketMap.entrySet().forEach(entry -> {
            // One query per code, with page 1 and a page size of the base-row count plus 1000.
            // Example: three base rows of code A query A's class with page size 1003.
            List<Map<String, Object>> tickets = selectTicketByBillCode(tenantId, entry.getKey(), billCode, 1, entry.getValue().size() + 1000);
            result.put(entry.getKey(), tickets);
        });
        return result;
    }

    @Override
    public List<Map<String, Object>> selectTicketByBillCode(Long tenantId, String ticketCode, String billCode, Integer pageNo, Integer pageSize) {
        // No blank check on the bill code here, and both paging arguments are passed through to
        // the per-code class as given.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .pageNo(pageNo)
                .pageSize(pageSize)
                .build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(entityClass(ticketCode), queryRequest);

        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }
        return tuple2Either.get()._2;
    }

    @Override
    public List<TicketEntity> selectBaseTicketByBillCodes(Long tenantId, List<String> billCodes) {
        if (StringHelp.safeIsEmpty(billCodes)) {
            return Collections.emptyList();
        }

        // The bill codes are matched with an "in" condition, scoped to one tenant.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("bill_code", ConditionOp.in, billCodes)
                .field("tenant_id", ConditionOp.eq, tenantId)
                .build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(compareTicketEntityClass(), queryRequest);

        if (tuple2Either.isLeft()) {
            return Collections.EMPTY_LIST;
        }

        return BeanUtils.convertObject(tuple2Either.get()._2, TicketEntity.class);
    }



    @Override
    public Integer ticketCountByBillCode(Long tenantId, String billCode,String ticketTypeCode) {
        // A blank bill code counts as 0 without calling the store.
        if (StringHelp.safeIsEmpty(billCode)) {
            return 0;
        }

        RequestBuilder queryRequest = new RequestBuilder()
                .field("bill_code", ConditionOp.eq, billCode)
                .field("tenant_id", ConditionOp.eq, tenantId);

        // The ticket-code condition is added only when a code is given, so a blank code counts
        // base rows of every type on the bill.
        if(ValidatorUtil.isNotEmpty(ticketTypeCode)){
            queryRequest.field("ticket_code",ConditionOp.eq,ticketTypeCode);
        }

        return entityService.count(compareTicketEntityClass(), queryRequest.build());
    }

    @Override
    public Integer exceptionTicketCountByBillCode(Long tenantId, String billCode) {
        if (StringHelp.safeIsEmpty(billCode)) {
            return 0;
        }

        // Counts only base rows on the bill flagged with the exception status.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("bill_code", ConditionOp.eq, billCode)
                .field("exception_status", ConditionOp.eq, ExceptionStatusEnum.YES.getCode())
                .field("tenant_id", ConditionOp.eq, tenantId)
                .build();

        return entityService.count(compareTicketEntityClass(), queryRequest);
    }

    @Override
    public Integer warningTicketCountByBillCode(Long tenantId, String billCode) {
        if (StringHelp.safeIsEmpty(billCode)) {
            return 0;
        }

        // Counts only base rows on the bill flagged with the warning status.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("bill_code", ConditionOp.eq, billCode)
                .field("warning_status", ConditionOp.eq, WarningStatusEnum.YES.getCode())
                .field("tenant_id", ConditionOp.eq, tenantId)
                .build();

        return entityService.count(compareTicketEntityClass(), queryRequest);
    }

    @Override
    public Map<String, Object> setTicketManyEntity(Integer exceNum, Integer warnNum, StringBuffer exceBuffer, StringBuffer warnBuffer, Integer imageNum) {
        // Builds the update map only, without saving it; each status flag comes from whether its
        // count is above zero. Example: exceNum 2 and warnNum 0 give exception YES and warning NO.
        Map<String, Object> manyMap = Maps.newHashMap();
        manyMap.put("image_num", imageNum);

        manyMap.put("exception_num", exceNum);
        manyMap.put("warning_num", warnNum);

        if (exceNum > 0) {
            manyMap.put("exception_status", YesOrNoEnum.YES.getCode());
        } else {
            manyMap.put("exception_status", YesOrNoEnum.NO.getCode());
        }
        // The buffers' current text is stored as the info messages, so an empty buffer stores an
        // empty string.
        manyMap.put("exception_info", exceBuffer.toString());

        if (warnNum > 0) {
            manyMap.put("warning_status", YesOrNoEnum.YES.getCode());
        } else {
            manyMap.put("warning_status", YesOrNoEnum.NO.getCode());
        }
        manyMap.put("warning_info", warnBuffer.toString());

        return manyMap;
    }

    @Override
    public Integer countTicketByBillCode(Long tenantId, String ticketCode, String billCode) {
        // Counts rows in the per-code class rather than base rows; no blank check is made on the
        // bill code.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .build();
        return entityService.count(entityClass(ticketCode), queryRequest);
    }

    @Override
    public Integer countTicketByBillCode(Long tenantId, String billCode) {

        // Counts base rows for the bill and tenant, including every ticket code.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .build();
        return entityService.count(compareTicketEntityClass(), queryRequest);
    }

    @Override
    public Integer countTicketByBillCodeNotEqTicketCode(Long tenantId, String billCode, String notEqTicketCode) {

        // Same count as above, but rows of the given ticket code are left out.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .field("ticket_code", ConditionOp.ne, notEqTicketCode)
                .build();
        return entityService.count(compareTicketEntityClass(), queryRequest);
    }

    @Override
    public List<UltPageBoItem> getUltPageBoItemList(Long tenantId, String tenantCode, String pageCode) {

        // An empty page code falls back to personTicket, and the cache key is built from that
        // resolved code.
        String tempCode = !StringHelp.safeIsEmpty(pageCode)? pageCode: "personTicket";

        String key = RedisKey.getUltPageKey(tenantId, tenantCode, tempCode);
        // A cache hit is parsed straight back into page items, with no store call.
        if (redisUtils.hasKey(key)) {
            return JSONArray.parseArray(redisUtils.get(key).toString(), UltPageBoItem.class);
        }
        List<UltPageBoItem> ultPageBoItems = entityServiceEx.findPageBos(tempCode, tenantCode);
        // An empty result is returned without caching, so the next call loads again.
        if (CollectionUtils.isEmpty(ultPageBoItems)) {
            return Collections.emptyList();
        }
        // The list is cached as a JSON string with an expiry argument of 300 passed to the Redis
        // helper.
        redisUtils.set(key, JSONObject.toJSONString(ultPageBoItems), 300L);

        return ultPageBoItems;
    }

    @Override
    public Integer countByCondition(String ticketCode, ConditionQueryRequest request) {
        // Counts with a caller-built request against the per-code class; the caller chooses every
        // condition.
        return entityService.count(entityClass(ticketCode), request);
    }

    @Override
    public List<Map<String, Object>> selectByCondition(String ticketCode, ConditionQueryRequest request) {
        // Runs a caller-built request against the per-code class and returns raw maps, or an empty
        // list on a Left.
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(entityClass(ticketCode), request);

        if (tuple2Either.isLeft()) return Collections.emptyList();
        return tuple2Either.get()._2;
    }

    @Override
    public List<TicketEntity> selectVerifyFailedTicket(Long tenantId) {
        // Returns at most 200 failed-check base rows per call for one tenant.
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("check_status", ConditionOp.eq, CheckStatusEnum.FAILED.getCode())
                .pageSize(200)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(compareTicketEntityClass(), request);
        return either.isLeft() ? Collections.emptyList() : BeanUtils.convertObject(either.get()._2, TicketEntity.class);
    }

    @Override
    public List<TicketEntity> selectCheckingTicket() {
        // This query has no tenant condition, so it returns checking rows from every tenant, at
        // most 200 per call.
        ConditionQueryRequest request = new RequestBuilder()
                .field("check_status", ConditionOp.eq, CheckStatusEnum.CHECKING.getCode())
                .pageSize(200)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(compareTicketEntityClass(), request);
        if (either.isLeft()) {
            return Collections.emptyList();
        }
        return BeanUtils.convertObject(either.get()._2, TicketEntity.class);
    }

    @Override
    public List<TicketEntity> selectBaseTicketByEnum(Long tenantId, List<Long> imageIdList, boolean isReuse, boolean isRepeat) {
        RequestBuilder builder;
        // There is no empty check on the image list, so the flags below only narrow the image and
        // tenant match.
        builder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("image_id", ConditionOp.in, imageIdList);
        // Each flag adds an equality filter only when true; false means no filter on that field,
        // not a filter for NO.
        if (isReuse) {
            builder.field("is_reuse", ConditionOp.eq, YesOrNoEnum.YES.getCode());
        }
        if (isRepeat) {
            builder.field("is_repeat", ConditionOp.eq, YesOrNoEnum.YES.getCode());
        }
        ConditionQueryRequest queryRequest = builder.build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(compareTicketEntityClass(), queryRequest);
        if (either.isLeft()) return Collections.emptyList();
        return BeanUtils.convertObject(either.get()._2, TicketEntity.class);
    }

    @Override
    public List<TicketEntity> selectOpenApiTicket(Long tenantId, TicketReservedEnum ticketReservedEnum, List<String> openApiIds) {
        List<TicketEntity> ticketEntityList = new ArrayList<>();

        // An empty id list returns an empty list before the query is built.
        if (ValidatorUtil.isEmpty(openApiIds)) {
            return Lists.newArrayList();
        }

        // The filtered field name is the enum's code, so the same method can match different
        // reserved id columns; up to 10000 rows are fetched in one page.
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field(ticketReservedEnum.getCode(), ConditionOp.in, openApiIds)
                .pageSize(10000)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(compareTicketEntityClass(), request);
        if (either.isLeft()) return new ArrayList<>();

        return BeanUtils.convertObject(either.get()._2, TicketEntity.class);
    }

    @Override
    public List<String> selectRepeatCreateUser(TicketEntity entity,String configField) {
        //票配置的重复条件(配置了则说明需要处理票重复)
        if(ValidatorUtil.isEmpty(configField)  || entity == null   ||
                entity.getTenantId() == null || entity.getTenantId() == 0L ||
                ValidatorUtil.isEmpty(entity.getTicketCode()) ||
                ValidatorUtil.isEmpty(entity.getTicketCode()))
        {
            return new ArrayList<>();
        }

        RequestBuilder builder = new RequestBuilder()
                .pageSize(100)
                .field("tenant_id", ConditionOp.eq, entity.getTenantId());

        // The entity is converted to JSON so that configured field names can be looked up as keys;
        // fields missing from the JSON add no condition.
        JSONObject obj = BeanUtils.convertJSON(entity);
        Arrays.stream(configField.split(",")).forEach(field->{
            if(obj.containsKey(field)){
                builder.field(field, ConditionOp.eq,obj.get(field));
            }
        });

        ConditionQueryRequest queryRequest = builder.build();

        // 只有租户条件时不查询
        if(queryRequest.getConditions().getFields().size()==1){
            return new ArrayList<>();
        }

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(entityClass(entity.getTicketCode()), queryRequest);

        if (tuple2Either.isLeft()) return new ArrayList<>();

        // Returns the creators' names without duplicates, at most 100 rows being read; a missing
        // name becomes the string "null" through String.valueOf.
        return tuple2Either.get()._2.stream().map(map->
                String.valueOf(map.get("create_user_name"))
        ).distinct().collect(Collectors.toList());

    }

    /**
     * 根据发票号码和发票代码查询票信息
     */
    @Override
    public List<Map<String, Object>> selectTicketByInvoiceNoCode(Long tenantId, String invoiceCode, String invoiceNo, String ticketCode) {
        // Tenant, invoice number and invoice code are all equality conditions, so a null number or
        // code is passed to the query as is.
        RequestBuilder builder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("invoice_no", ConditionOp.eq, invoiceNo)
                .field("invoice_code", ConditionOp.eq, invoiceCode);

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(entityClass(ticketCode), builder.build());
        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }
        return tuple2Either.get()._2;
    }

    @Override
    public List<Map<String, Object>> selectTicketSaleListByTicketImageID(final Long tenantId, final Long ticketImageID) {
        // Reads sales-list rows from the sales-list class that point to the given ticket image.
        RequestBuilder builder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("ticket_image_id", ConditionOp.eq, ticketImageID)
                ;

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(entityClass(EntityMeta.CompareTicketSalesList.code()), builder.build());
        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }
        return tuple2Either.get()._2;
    }

    @Override
    public Integer updateSalesListTicketImageId(final Long tenantId, final Map<Long, Long> imageIdMap) {
        // Keys of imageIdMap are attachment image ids and values are ticket image ids; an empty
        // map returns 0.
        if(ValidatorUtil.isEmpty(imageIdMap)) return 0;
        List<Long> ticketImageIds = imageIdMap.values().stream().distinct().collect(Collectors.toList());
        if(ValidatorUtil.isEmpty(ticketImageIds)) return 0;
        RequestBuilder ticketBuilder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("image_id", ConditionOp.in, ticketImageIds)
                ;
        // Base ticket ids are grouped by the image they sit on. This query and the one for
        // attachments call get directly, so a Left result throws rather than returning 0.
        Map<Long,List<Long>> imageTicketIdMap = entityService.findByCondition(compareTicketEntityClass(), ticketBuilder.build())
                .get()._2.stream().collect(Collectors.groupingBy(map->Long.parseLong(String.valueOf(map.get("image_id"))),
                        Collectors.mapping(map->Long.parseLong(String.valueOf(map.get("id"))), Collectors.toList())));

        List<Long> imageIds = new ArrayList<>(imageIdMap.keySet());
        if(ValidatorUtil.isEmpty(imageIds)) return 0;
        RequestBuilder attachBuilder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("image_id", ConditionOp.in, imageIds)
                ;

        entityService.findByCondition(compareTicketEntityClass(), attachBuilder.build())
                .get()._2.stream().forEach(map2->{
                    Long id = Long.parseLong(String.valueOf(map2.get("id")));
                    Long attachImageId = Long.parseLong(String.valueOf(map2.get("image_id")));
                    Long ticketImageId = imageIdMap.get(attachImageId);

                    List<Long> ticketIds = imageTicketIdMap.get(ticketImageId);
                    // Rows whose mapped ticket image has no base ticket are left unchanged.
                    if(ValidatorUtil.isNotEmpty(ticketIds)) {
                        Long ticketId = ticketIds.get(0);
                        JSONObject update = new JSONObject();
                        update.put("ticketOTMTicket.id", ticketId);
                        entityService.updateById(compareTicketEntityClass(), id, update);
                    }
        });

        RequestBuilder builder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("image_id", ConditionOp.in, imageIds)
                ;

        // The sales-list rows on the attachment images then get their ticket_image_id set to the
        // mapped ticket image id.
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(entityClass(EntityMeta.CompareTicketSalesList.code()), builder.build());
        if (tuple2Either.isLeft()) {
            return 0;
        }

        // A one-element array holds the running total because a lambda cannot reassign a local
        // variable.
        final Integer[] count = {0};
        tuple2Either.get()._2.forEach(r->{
            if(null != imageIdMap && r.get("image_id") != null && imageIdMap.get(Long.valueOf(r.get("image_id").toString())) != null){
                Map<String, Object> param = Maps.newHashMap();
                param.put("ticket_image_id", imageIdMap.get(Long.valueOf(r.get("image_id").toString())));
                count[0] += updateTicketByParam(Long.valueOf(r.get("id").toString()), EntityMeta.CompareTicketSalesList.code(), param);
            }
        });
        // The result counts only the sales-list updates; the link updates above are not added.
        return count[0];
    }

    /**
     * 还有没完成识别票的数量
     */
    @Override
    public Integer noFinishCalculateTicket(Long tenantId,String billCode) {
        // Counts base rows on the bill whose calculate status is anything other than complete, so
        // a result of 0 means every ticket has finished.
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .field("calculate_status", ConditionOp.ne, CalculateStatusEnum.CALCULATE_COMPLETE.getCode())
                .build();

        return entityService.count(compareTicketEntityClass(), request);
    }

    @Override
    public Integer defaultAndCheckingTicketCount(Long tenantId, String billCode) {
        // Counts base rows on the bill that are still in the default or checking state.
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .field("check_status", ConditionOp.in,
                        Arrays.asList(CheckStatusEnum.DEFAULT.getCode(),
                                CheckStatusEnum.CHECKING.getCode())
                ).build();

        return entityService.count(compareTicketEntityClass(), request);

    }

    @Override
    public void setTicketCommit(Map<String, Object> ticketMap, Integer ticketCheckStatus, Long userId,
                                                                String userName, Date commitTime) {
        // Changes the given map only; the caller must save it. commitTime must not be null,
        // because its epoch milliseconds are read.
        ticketMap.put("ticket_check_status", ticketCheckStatus);
        ticketMap.put("handle_status", YesOrNoEnum.YES.getCode());

        ticketMap.put("is_commit", YesOrNoEnum.YES.getCode());
        // Commit user id and name are written only when present, so a blank value keeps any
        // earlier commit user in the map.
        if(ValidatorUtil.isNotEmpty(userId)){
            ticketMap.put("commit_user_id", userId);
        }
        if(ValidatorUtil.isNotEmpty(userName)){
            ticketMap.put("commit_user_name", userName);
        }
        ticketMap.put("commit_time", commitTime.getTime());

        // Committing clears any earlier send-back by resetting status, type, reason, remark and
        // user to their defaults.
        ticketMap.put("back_status", YesOrNoEnum.NO.getCode());
        ticketMap.put("back_type", BackTypeEnum.DEFAULT.getCode());
        ticketMap.put("back_reason", BackReasonEnum.DEFAULT.getCode());

        ticketMap.put("back_remark", "");
        ticketMap.put("back_user", "");
    }

    @Override
    public TicketEntity selectNotSalesAndAttachment(final Long tenantId, final String billCode) {

        // Asks for a single base row on the bill whose code is the invoice or the other code.
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq,tenantId)
                .field("bill_code", ConditionOp.eq,billCode)
                .field("ticket_code", ConditionOp.in,Arrays.asList(EntityMeta.CompareTicketInvoice.code(),EntityMeta.CompareTicketOther.code()))
                .pageSize(1)
                .build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(compareTicketEntityClass(), request);
        // Returns an empty TicketEntity rather than null on a failed query or a zero total, so
        // callers must check its fields, not compare it with null.
        if(either.isLeft()) {
            return new TicketEntity();
        }
        // The total count in the first tuple element decides whether the first row of the page can
        // be read.
        if(either.get()._1 > 0){
            return BeanUtils.convertObject(either.get()._2.get(0),TicketEntity.class);
        }
        return new TicketEntity();
    }

    /**
     * 根据发票号和发票代码查询
     */
    @Override
    public List<TicketEntity> selectBaseTicketByInvoiceNoAndCode(Long tenantId, String invoiceNo, String invoiceCode,
                                                                 String billEntityCode) {
        // All four conditions are equalities, including the bill entity code, so only tickets of
        // the given bill entity match.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("invoice_no", ConditionOp.eq, invoiceNo)
                .field("invoice_code", ConditionOp.eq, invoiceCode)
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_entity_code", ConditionOp.eq, billEntityCode)
                .build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(compareTicketEntityClass(), queryRequest);

        if (tuple2Either.isLeft()) return Collections.emptyList();
        return BeanUtils.convertObject(tuple2Either.get()._2, TicketEntity.class);
    }

    @Override
    public List<TicketEntity> selectNeedAutoSubmitTicket() {
        // Selects non-public, uncommitted invoice tickets of purchase bills with no exception or
        // warning and finished calculation, oldest first, 200 per call.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("bill_entity_code", ConditionOp.eq, EntityMeta.ComparePurchaseBill.code())
                .field("is_public", ConditionOp.eq, YesOrNoEnum.NO.getCode())
                .field("commit_status", ConditionOp.eq, CommitStatusEnum.NO.getCode())
                .field("exception_status", ConditionOp.eq, YesOrNoEnum.NO.getCode())
                .field("warning_status", ConditionOp.eq, YesOrNoEnum.NO.getCode())
                .field("calculate_status", ConditionOp.eq, CalculateStatusEnum.CALCULATE_COMPLETE.getCode())
                .field("ticket_code", ConditionOp.eq, EntityMeta.CompareTicketInvoice.code())
                .pageSize(200)
                .sort("create_time", "asc")
                .build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(compareTicketEntityClass(), queryRequest);
        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }
        return BeanUtils.convertObject(tuple2Either.get()._2, TicketEntity.class);
    }

    @Override
    public Integer updateByCondition(RequestBuilder builder, Map<String, Object> update) {
        // Every matched base row is updated with the same map and the update counts are summed.
        // The find and each update call get directly, so any Left throws rather than being counted
        // as 0.
        ConditionQueryRequest request = builder.build();
        return entityService.findByCondition(compareTicketEntityClass(), request).get()._2.stream().mapToInt(map1 -> {
            Long id = Long.parseLong(String.valueOf(map1.get("id")));
            return entityService.updateById(compareTicketEntityClass(), id, update).get();
        }).sum();
    }

    @Override
    public Integer updateByCondition(String ticketCode,RequestBuilder builder, Map<String, Object> update) {
        // Same as the shared-class version, but both the find and the updates run against the
        // per-code class.
        ConditionQueryRequest request = builder.build();
        return entityService.findByCondition(entityClass(ticketCode), request).get()._2.stream().mapToInt(map1 -> {
            Long id = Long.parseLong(String.valueOf(map1.get("id")));
            return entityService.updateById(entityClass(ticketCode), id, update).get();
        }).sum();
    }



    @Override
    public String getInvoiceType(String ticketCode, String invoiceType) {
        // For the invoice code, a non-empty invoice type is appended after an underscore before
        // the lookup. Example: type t makes the key the invoice code followed by _t; other codes
        // are looked up unchanged.
        String newTicketCode = ticketCode;
        if (EntityMeta.CompareTicketInvoice.code().equals(newTicketCode) && ValidatorUtil.isNotEmpty(invoiceType)) {
            newTicketCode += "_" + invoiceType;
        }
        // A code with no matching enum entry falls back to the attachment type.
        if (null != InvoiceTypeEnum.fromTicketCode(newTicketCode)) {
            return InvoiceTypeEnum.fromTicketCode(newTicketCode).getCode();
        }

        return InvoiceTypeEnum.F_ATTACHMENT.getCode();
    }

    @Override
    public List<Long> getTicketImageIdList(final Long tenantId, final String billCode, final Integer isAdd,
                   final Integer isChange, final String invoiceType) {
        // Reads base rows of the bill and requests the image_id item; the optional filters below
        // are added only when their arguments are given.
        RequestBuilder requestBuilder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode);
        requestBuilder.item("image_id");

        if (isAdd != null) {
            requestBuilder.field("is_add", ConditionOp.eq, isAdd);
        }

        if (isChange != null) {
            requestBuilder.field("is_change", ConditionOp.eq, isChange);
        }

        if (ValidatorUtil.isNotEmpty(invoiceType)) {
            requestBuilder.field(EntityMeta.Ticket.INVOICE_TYPE.code(), ConditionOp.eq, invoiceType);
        }
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(entityClass(EntityMeta.CompareTicket.code()), requestBuilder.build());
        if (either.isLeft() || ValidatorUtil.isEmpty(either.get()._2)) {
            return new ArrayList<>();
        }
        // Rows with an empty image id are skipped, and duplicate ids are dropped, keeping the
        // first occurrence.
        return either.get()._2.stream()
                .filter(r->ValidatorUtil.isNotEmpty(r.get("image_id")))
                .map(map -> Long.valueOf(map.get("image_id").toString())).distinct().collect(Collectors.toList());
    }

    @Override
    public void handleTicketIsAddFlag(final List<Long> imageIdList, final Long tenantId, final BaseBillEntity baseBillEntity) {

        // There is no empty check on the image list before the "in" condition is built.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("image_id", ConditionOp.in, imageIdList)
                .field("tenant_id", ConditionOp.eq, tenantId)
                .build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(compareTicketEntityClass(), queryRequest);

        if (tuple2Either.isLeft()) return;

        tuple2Either.get()._2.stream().forEach(r->{
            final Map<String, Object> entityMap = Maps.newHashMap();
            // A bill with a code marks tickets as added only when its back type is above 0. With a
            // null or non-positive back type, an empty map is still sent to the update.
            if(baseBillEntity != null && ! ValidatorUtil.isEmpty(baseBillEntity.getBillCode())){
                if(baseBillEntity.getBackType()!=null && baseBillEntity.getBackType()>0) {
                    entityMap.put("is_add", YesOrNoEnum.YES.getCode());
                }
            }else{
                // No bill, or a blank bill code, resets is_add to NO.
                entityMap.put("is_add", YesOrNoEnum.NO.getCode());
            }
            this.entityService.updateById(compareTicketEntityClass(), Long.valueOf(r.get("id").toString()), entityMap);
        });
    }

    @Override
    public Set<String> queryTicketCode(final List<TicketEntity> ticketEntityList){
        // An empty or null list gives a new empty set.
        if(ValidatorUtil.isEmpty(ticketEntityList)){
            return new  HashSet<>();
        }
        // Grouping by ticket code and taking the key set gives each distinct code once, with no
        // defined order.
        final Map<String,List<TicketEntity>> groupMap = ticketEntityList.stream().collect(Collectors.groupingBy(ticketEntity -> {
                return ticketEntity.getTicketCode();
        }));

        return groupMap.keySet();
    }


    @Override
    public Map<String, List<Map<String, Object>>> queryTicketMap(final Long tenantId, final String billCode) {
        //获取销票下的ticketCode
        final List<TicketEntity> ticketEntityList = this.selectBaseTicketByBillCode(tenantId, billCode);
        final Set<String> ticketCodeSet = this.queryTicketCode(ticketEntityList);

        Map<String,List<Map<String, Object>>> ticketMap = new LinkedHashMap<>();
        for(final String ticketCode : ticketCodeSet) {
            final List<Map<String, Object>> ticketList = this.selectTicketByBillCode(tenantId, ticketCode, billCode,1, 10000);
            // Invoice and attachment rows are kept under their own codes; rows of every other code
            // are merged into one list under noneTicketInvoice.
            if(EntityMeta.CompareTicketInvoice.code().equals(ticketCode) || EntityMeta.CompareTicketAttachment.code().equals(ticketCode)){
                ticketMap.put(ticketCode,ticketList);
            }else {
                // The merged list is created the first time a code of another kind is seen, and
                // later codes append to it.
                if(ticketMap.get("noneTicketInvoice") == null) {
                    ticketMap.put("noneTicketInvoice", new ArrayList<>());
                }
                ticketMap.get("noneTicketInvoice").addAll(ticketList);
            }
        }
        return ticketMap;
    }

    @Override
    public List<String> compareTicketField(final Map<String, Object> srcTicketMap, final Map<String, Object> targetTicketMap,
                                              final Map<String, TicketCompareConfig> configMap) {
        //不同字段列表
        final List<String> diffentFields = new ArrayList<>();
        //票类型
        final String invoiceType = StringHelp.safeToString(srcTicketMap.get(EntityMeta.Ticket.INVOICE_TYPE.code()));
        //配置根据票类型
        final TicketCompareConfig ticketCompareConfig = configMap.get(invoiceType);
        if(ticketCompareConfig == null){
            return diffentFields;
        }

        //配置的比较项
        final List<String> configFields = configMap.get(invoiceType).getItems();

        // Only the configured items are compared, in config order, so the returned field list
        // keeps that order.
        for(String field : configFields) {
            if(this.whetherFieldValueDifferent(field, srcTicketMap, targetTicketMap)){
                diffentFields.add(field);
            }
        }

        // When any field differs, both input maps are changed in place to carry the compare
        // exception flag; they are left untouched when all fields match.
        if(ValidatorUtil.isNotEmpty(diffentFields)) {
            srcTicketMap.put("compareExceptionFlag", YesOrNoEnum.YES.getCode());
            targetTicketMap.put("compareExceptionFlag", YesOrNoEnum.YES.getCode());
        }

        return diffentFields;
    }

    private boolean whetherFieldValueDifferent(final String field, final Map<String, Object> srcTicketMap,
                                               final Map<String, Object> targetTicketMap) {
        // A field absent from both maps never counts as different.
        if(!srcTicketMap.containsKey(field) && !targetTicketMap.containsKey(field)){
            return false;
        }

        // Full-width parentheses are turned into ASCII ones on both sides first, so the two forms
        // compare equal. Example: A（B） equals A(B).
        final String srcValue = StringHelp.safeToString(srcTicketMap.get(field)).replaceAll("（", "(").replaceAll("）", ")");
        final String targetValue = StringHelp.safeToString(targetTicketMap.get(field)).replaceAll("（", "(").replaceAll("）", ")");
        //原始值和目标值为空，不算不同
        if(StringUtils.isBlank(srcValue) && StringUtils.isBlank(targetValue)){
            return false;
        }
        // A blank target with a non-blank source is different; a blank source with a non-blank
        // target falls through to the later checks.
        if(StringUtils.isBlank(targetValue) && StringUtils.isNotBlank(srcValue)){
            return true;
        }

        // When both values parse as amounts, they are compared numerically, so 12.50 and 12.5 are
        // equal.
        if(ValidatorUtil.isAmount(srcValue) && ValidatorUtil.isAmount(targetValue)) {
            if (new BigDecimal(targetValue).compareTo(new BigDecimal(srcValue)) != 0) {
                return true;
            }
            return false;
        }

        // Otherwise the two values must match exactly as strings after normalization.
        if(!targetValue.equals(srcValue)) {
            return true;
        }

        return false;
    }

    @Override
    public Map<String, TicketCompareConfig> queryTicketCompareConfig(Long tenantId) {
        // Only entries of the compare-check type are kept, keyed by entity code; when two entries
        // share a code, the later one replaces the earlier.
        final Map<String, TicketCompareConfig> compareConfigMap = new HashMap<>();
        final List<TicketCompareConfig> ticketCompareConfigList = configService.selectDict(tenantId, DictEnum.TICKET_COMPARE_CONFIG.getCode(),
                TicketCompareConfig.class);
        ticketCompareConfigList.stream().filter(item -> TicketCompareCheckTypeEnum.COMPARE_CHECK.getCode().equals(item.getCheckType()))
                .forEach(data -> {
                    // compareTicketField looks these keys up by the source ticket's invoice type,
                    // so an entry is used only when its entity code equals that value.
                    compareConfigMap.put(data.getEntityCode(), data);
                });
        return compareConfigMap;
    }


}
