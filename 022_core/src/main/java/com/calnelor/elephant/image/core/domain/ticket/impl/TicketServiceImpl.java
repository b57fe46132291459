/*
 * Reads, writes, counts and deletes ticket records through EntityServiceWrapper. Each call picks
 * either the base "ticket" entity class or the class named by a ticket code, builds
 * ConditionQueryRequest filters with RequestBuilder, and maps the vavr Either reply; most methods
 * turn a Left into 0, null or an empty list. Deleting tickets also removes rows of the matching
 * "<code>Detail" entity through TicketDetailService, and special invoice data through
 * SpecialInvoiceService for invoice-coded rows. Hooking tickets to a bill writes bill_code, hook
 * flags and link ids, and may copy the bill's purchaser and organisation fields depending on a
 * tenant setting. Page configuration items are cached in Redis, and the service keeps no state
 * beyond its injected collaborators.
 */
package com.calnelor.elephant.image.core.domain.ticket.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.api.client.util.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.enums.bill.BackReasonEnum;
import com.calnelor.elephant.basecommon.enums.bill.BackTypeEnum;
import com.calnelor.elephant.basecommon.enums.bill.CalculateStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.ExtStatusEnum;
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
import com.calnelor.elephant.image.core.business.consts.RedisKey;
import com.calnelor.elephant.image.core.business.infrastructure.port.SpecialInvoiceService;
import com.calnelor.elephant.image.core.domain.common.TicketSupport;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.domain.ticket.TicketDetailService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.expand.bean.TicketRecogBean;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.elephant.image.core.util.EntityServiceExWrapper;
import com.calnelor.elephant.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.general.core.util.SpringCtxUtil;
import com.calnelor.imagesaas.dict.InvoiceType;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.EmptyValue;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.UltPageBoItem;

import io.vavr.Tuple2;
import io.vavr.control.Either;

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

@Service
public class TicketServiceImpl implements TicketService {

    /**
     * Gateway for every find, create, update, delete and count on entity records; its replies are
     * vavr Either values whose Left side carries a String instead of the result.
     */
    @Autowired
    private EntityServiceWrapper entityService;

    /**
     * Used only by getUltPageBoItemList, to load page configuration items when the Redis cache has
     * none.
     */
    @Autowired
    private EntityServiceExWrapper entityServiceEx;

    /**
     * Holds cached page configuration JSON, keyed by tenant and page code.
     */
    @Autowired
    private RedisUtils redisUtils;

    /**
     * Resolves the "<code>Detail" entity class for a ticket code and deletes its rows; a null
     * class is read here as "this code has no detail entity".
     */
    @Autowired
    private TicketDetailService ticketDetailService;

    /**
     * Read once per hooking call in updateBaseTicketBillCodeByImageIds, to decide whether
     * purchaser and organisation data may be copied from the bill.
     */
    @Autowired
    private ConfigSettingsService configSettingsService;

    /**
     * Receives the id list of invoice-coded tickets whenever tickets are deleted through
     * deleteSpecialDetail.
     */
    @Autowired
    private SpecialInvoiceService specialInvoiceService;

    /**
     * getClass() names the logger after the runtime class, so a subclass would log under its own
     * name.
     */
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Looks the base entity class up on each call; Optional.get throws NoSuchElementException when
     * the "ticket" code is not known, so no base-entity method goes on without it.
     */
    private IEntityClass ticketEntityClass(){
        Optional<IEntityClass> entityOpt = entityService.loadByCode("ticket");
        return entityOpt.get();
    }

    @Override
    public Long insertBaseTicket(TicketEntity entity){
        // The entity is turned into JSON by BeanUtils and stored as a new base row; the Right side
        // carries the new id.
        Either<String, Long> longEither = entityService.create(ticketEntityClass(), BeanUtils.convertJSON(entity));
        // A Left is reported as id 0, so callers must read 0 as "not created" rather than as a
        // real id.
        if(longEither.isLeft())
            return 0L;
        return longEither.get();
    }

    @Override
    public Integer updateBaseTicket(TicketEntity entity){
        // Sends every field of the converted entity for the row named by entity.getId(); a Left
        // gives 0, otherwise the store's update count.
        Either<String, Integer> integerEither = entityService.updateById(ticketEntityClass(), entity.getId(),
                BeanUtils.convertJSON(entity));
        if(integerEither.isLeft())
            return 0;
        return integerEither.get();
    }

    @Override
    public Integer deleteBaseTicketByID(Long ticketID){
        Either<String, Map<String, Object>> mapEither = entityService.findOne(ticketEntityClass(), ticketID);
        if(mapEither.isLeft())
            return 0;

        // Detail and base rows go first, then special invoice data, which needs the loaded row's
        // ticket_code and id to decide whether it applies.
        deleteBaseMainDetail(mapEither.get());
        deleteSpecialDetail(Arrays.asList(mapEither.get()));

        // Returns 1 once the row was found; the results of the deletes themselves are not checked.
        return 1;
    }

    @Override
    public Integer deleteBaseTicketByIds(List<Long> ticketIdList) {
        // A null or empty id list deletes nothing and returns 0.
        if(CollectionUtils.isEmpty(ticketIdList))
            return 0;

        // An empty RequestBuilder adds no conditions, so only the id list limits the query and no
        // tenant filter applies.
        Either<String, Tuple2<Integer, List<Map<String,Object>>>> tuple2Either =
                entityService.findByConditionWithIds(ticketEntityClass(), ticketIdList, new RequestBuilder().build());
        if(tuple2Either.isLeft())
            return 0;

        tuple2Either.get()._2.stream().forEach(r -> {
            deleteBaseMainDetail(r);
        });
        deleteSpecialDetail(tuple2Either.get()._2);
        // The result is the number of rows found and handed to deletion, not a count of confirmed
        // deletes.
        return tuple2Either.get()._2.size();
    }

    /**
     * 删除主录入从录入及发票专用录入数据
     * @param ticketIdList
     * @param ticketCode
     * @return
     */
    @Override
    public Integer deleteTicketByIds(List<Long> ticketIdList, String ticketCode) {
        // Deletes from the typed entity named by ticketCode rather than the base entity; an empty
        // id list returns 0.
        if (CollectionUtils.isEmpty(ticketIdList)) {
            return 0;
        }
        // 查出条件数据
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByConditionWithIds(entityClass(ticketCode), ticketIdList, new RequestBuilder().build());
        if (tuple2Either.isLeft()) {
            return 0;
        }
        // 删除主录入、从录入
        tuple2Either.get()._2.stream().forEach(r -> {
            // Each row is removed from the ticketCode entity by its own id, and that same id keys
            // the detail deletion below.
            Long ticketId = Long.valueOf(r.get("id").toString());
            entityService.deleteOne(entityClass(ticketCode), ticketId);
            // 删除从录入明细
            IEntityClass entityClass = ticketDetailService.entityDetailClass(ticketCode + "Detail");
            // Returning from the lambda only skips detail deletion for this row; the forEach
            // continues with the next row.
            if (null == entityClass)
                return;
            ticketDetailService.deleteTicketDetail(entityClass, ticketId);
        });
        //	删除专票明细
        deleteSpecialDetail(tuple2Either.get()._2);
        // Counts the rows found, whatever the individual deletes returned.
        return tuple2Either.get()._2.size();
    }

    /**
     * Resolves the entity class for any code on each call; an unknown code makes Optional.get
     * throw NoSuchElementException, before any query is sent.
     */
    private IEntityClass entityClass(String ticketCode) {
        Optional<IEntityClass> entityOpt = entityService.loadByCode(ticketCode);
        return entityOpt.get();
    }

    @Override
    public Integer updateBaseTicketImageID(Long imageID, Long ticketID) {
        Map<String, Object> param = Maps.newHashMap();
        // Only image_id is sent, so every other stored field keeps its value; a Left gives 0.
        param.put("image_id", imageID);
        Either<String, Integer> updateEither = entityService.updateById(ticketEntityClass(), ticketID, param);
        if(updateEither.isLeft())
            return 0;
        return updateEither.get();
    }

    @Override
    public List<TicketEntity> selectBaseTicketByImageID(Long imageID) {
        // Delegates to the TicketSupport bean fetched from the Spring context on each call rather
        // than through an injected field.
        return SpringCtxUtil.getBean(TicketSupport.class).selectBaseTicketByImageId(ticketEntityClass(), imageID);
    }

    @Override
    public List<TicketEntity> selectBaseTicket(Long imageID, String ticketCode) {
        // A null image id or empty code returns an immutable empty list without querying.
        if(null == imageID || StringHelp.safeIsEmpty(ticketCode))
            return Collections.emptyList();

        // Both conditions run on the base "ticket" entity, so the ticket code is matched as a
        // stored field value rather than by choosing a typed entity.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("image_id", ConditionOp.eq, imageID)
                .field("ticket_code", ConditionOp.eq, ticketCode)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(ticketEntityClass(), queryRequest);
        if(tuple2Either.isLeft())
            return Collections.emptyList();

        return BeanUtils.convertObject(tuple2Either.get()._2, TicketEntity.class);
    }

    /**
     * 根据租户ID和票据ID数组获取票据数据
     * @param tenantID
     * @param ticketDataIds
     * @return
     */
    @Override
    public List<TicketEntity> selectBaseTicket(Long tenantID, List<Long> ticketDataIds) {
        // The tenant argument is not part of the query; it is applied after loading by ids.
        if(CollectionUtils.isEmpty(ticketDataIds))
            return Collections.emptyList();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByConditionWithIds(ticketEntityClass(), ticketDataIds, new RequestBuilder().build());
        if(tuple2Either.isLeft())
            return Collections.emptyList();
        List<TicketEntity> ticketEntityList = BeanUtils.convertObject(tuple2Either.get()._2, TicketEntity.class);
        // Tenant filtering happens in memory: ids [1, 2, 3] where row 2 belongs to tenant 9 and
        // tenantID is 7 return rows 1 and 3.
        ticketEntityList.removeIf(entity -> !entity.getTenantId().equals(tenantID));
        return ticketEntityList;
    }

    @Override
    public List<Map<String, Object>> selectTicketByImageID(Long imageID, String ticketCode) {
        // Filters on image_id only, in the entity named by ticketCode, with no tenant condition
        // and no null check on imageID.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("image_id", ConditionOp.eq, imageID)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(entityClass(ticketCode), queryRequest);
        if(tuple2Either.isLeft())
            return Collections.emptyList();

        return tuple2Either.get()._2;
    }

    /**
     * 根据条件查询从录入数据，及主录入数据
     * @param tenantId
     * @param imageIds
     * @param entityCode
     * @return
     */
    @Override
    public List<Map<String, Object>> selectTicketByImageIdsAndCode(Long tenantId, List<Long> imageIds, String entityCode) {
        // Returns a new mutable list on empty input or a Left, where most other methods here
        // return Collections.emptyList.
        if (ValidatorUtil.isEmpty(imageIds) || ValidatorUtil.isEmpty(entityCode)) {
            return new ArrayList<>();
        }
        // The entity class comes from entityCode, so the same tenant and image filter runs on
        // whichever entity that code names.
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
        if(CollectionUtils.isEmpty(imageIds))
            return Collections.emptyList();

        // Same tenant and image filter as selectTicketByImageIds below, but the rows are converted
        // to TicketEntity objects instead of returned as maps.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("image_id", ConditionOp.in, imageIds)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(ticketEntityClass(), queryRequest);
        if(tuple2Either.isLeft())
            return Collections.emptyList();

        return BeanUtils.convertObject(tuple2Either.get()._2, TicketEntity.class);
    }

    /**
     * 根据租户ID和图像ID数组获取票据数据
     */
    @Override
    public List<Map<String, Object>> selectTicketByImageIds(Long tenantId, List<Long> imageIds) {
        if (CollectionUtils.isEmpty(imageIds)) {
            return Collections.emptyList();
        }
        // Reads base tickets on the given images for one tenant and returns the raw field maps; an
        // empty image list returns an empty list without querying.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("image_id", ConditionOp.in, imageIds)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(ticketEntityClass(), queryRequest);
        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }
        return tuple2Either.get()._2;
    }

    @Override
    public TicketEntity selectBaseTicketById(Long ticketID) {
        // A null id returns null without querying, and a Left from findOne also gives null.
        if(null == ticketID)
            return null;

        Either<String, Map<String, Object>> mapEither = entityService.findOne(ticketEntityClass(), ticketID);
        if(mapEither.isLeft())
            return null;
        return BeanUtils.convertObject(mapEither.get(), TicketEntity.class);
    }

    @Override
    public List<TicketEntity> selectBaseTicketByIds(List<Long> ticketIds) {
        // commons-collections4 isEmpty is null-safe, so a null list also returns an empty list.
        if(org.apache.commons.collections4.CollectionUtils.isEmpty(ticketIds))
            return Collections.emptyList();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByConditionWithIds(ticketEntityClass(), ticketIds, new RequestBuilder().build());
        if(tuple2Either.isLeft())
            return Collections.emptyList();
        return BeanUtils.convertObject(tuple2Either.get()._2, TicketEntity.class);
    }

    @Override
    public List<Map<String, Object>> selectBaseTicketMapByIds(List<Long> ticketIds) {
        // Same id query as selectBaseTicketByIds, returning the raw maps without conversion.
        if(org.apache.commons.collections4.CollectionUtils.isEmpty(ticketIds))
            return Collections.emptyList();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByConditionWithIds(ticketEntityClass(), ticketIds, new RequestBuilder().build());
        if(tuple2Either.isLeft())
            return Collections.emptyList();
        return tuple2Either.get()._2;
    }

    @Override
    public List<Map<String, Object>> selectByTicketType(Long tenantId, String ticketCode) {
        // No guards: null tenant or code values go into the conditions as given.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("ticket_code", ConditionOp.eq, ticketCode)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(ticketEntityClass(), queryRequest);
        if(tuple2Either.isLeft())
            return Collections.emptyList();

        return tuple2Either.get()._2;
    }

    @Override
    public Integer checkRequestUpdate(Long ticketID, String ticketCode, String userName, Long userID, String taskID, Integer checkStatus, String checkRemark) {
        // Records who requested a check, when, with which task and status, on the base or typed
        // entity chosen below.
        Map<String, Object> param = Maps.newHashMap();
        param.put("check_user_id", userID);
        param.put("check_user_name", userName);
        // Times are stored as epoch milliseconds, as in every timestamp written by this class.
        param.put("check_request_time", System.currentTimeMillis());
        param.put("check_status", checkStatus);
        param.put("check_task_id", taskID);
        param.put("check_remark", checkRemark);
        Either<String, Integer> updateEither = null;
        // Both branches resolve the class through loadByCode; the "ticket" code simply goes
        // through the shared base-entity helper.
        if("ticket".equals(ticketCode)){
            updateEither = entityService.updateById(ticketEntityClass(), ticketID, param);
        }else{
            updateEither = entityService.updateById(entityClass(ticketCode), ticketID, param);
        }

        if(updateEither.isLeft())
            return 0;
        return updateEither.get();
    }

    @Override
    public Integer chechResponseUpdate(Long ticketID, String ticketCode, int checkStatus, String remark, Map<String, Object> paramMap){
        Map<String, Object> param = Maps.newHashMap();
        param.put("check_response_time", System.currentTimeMillis());
        param.put("check_status", checkStatus);
        param.put("check_remark", remark);
        // Caller values are laid over the defaults, so a non-empty check_status or check_remark in
        // paramMap replaces the arguments, while values ValidatorUtil deems empty are not copied.
        if(null != paramMap && paramMap.size() > 0){
            paramMap.entrySet().stream().forEach(r -> {
                if(ValidatorUtil.isNotEmpty(r.getValue())) {
                    param.put(r.getKey(), r.getValue());
                }
            });
        }
        // remark is then written unconditionally from paramMap, so a remark value the loop dropped
        // is still sent, and a null paramMap writes null.
        param.put("remark", null != paramMap ? paramMap.get("remark") : null);
        Either<String, Integer> updateEither = null;
        if("ticket".equals(ticketCode)){
            updateEither = entityService.updateById(ticketEntityClass(), ticketID, param);
        }else{
            updateEither = entityService.updateById(entityClass(ticketCode), ticketID, param);
        }
        if(updateEither.isLeft())
            return 0;
        return updateEither.get();
    }

    @Override
    public Integer deleteBaseTicketByImageID(Long imageID) {
        if(null == imageID)
            return 0;

        // Finds every base ticket on the image, with no tenant condition; a null image id returns
        // 0 before querying.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("image_id", ConditionOp.eq, imageID)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(ticketEntityClass(), queryRequest);
        if(tuple2Either.isLeft())
            return 0;
        // Rows are removed one at a time through deleteBaseMainDetail, and no delete result stops
        // the loop.
        tuple2Either.get()._2.stream().forEach(r -> {
            deleteBaseMainDetail(r);
        });
        deleteSpecialDetail(tuple2Either.get()._2);
        return tuple2Either.get()._2.size();
    }

    /**
     * 删除主从录入数据
     * @param map
     */
    private void deleteBaseMainDetail(Map<String, Object> map) {
        // The row must carry id and ticket_code; calling toString on a missing value throws
        // NullPointerException.
        Long parTicketId = Long.valueOf(map.get("id").toString());
        String ticketCode = map.get("ticket_code").toString();
        IEntityClass entityClass = ticketDetailService.entityDetailClass(ticketCode + "Detail");
        // Codes without a detail entity only lose their base row.
        if(null == entityClass) {
            entityService.deleteOne(ticketEntityClass(), parTicketId);
            return;
        }
        // The typed row is read with the base id; if it can't be found, the method returns and
        // nothing at all is deleted, including the base row.
        Map<String, Object> entityMap = selectByParentTicketID("ticket",
                ticketCode, parTicketId);
        if(null == entityMap)
            return;
        // The base row goes first, then detail rows keyed by the typed row's id as returned by
        // selectByParentTicketID after its key prefix is stripped.
        entityService.deleteOne(ticketEntityClass(), parTicketId);
        ticketDetailService.deleteTicketDetail(entityClass, Long.valueOf(entityMap.get("id").toString()));
    }

    /**
     * 删除专票明细
     * @param entityList
     */
    private void deleteSpecialDetail(List<Map<String, Object>> entityList) {
        // A null or empty list does nothing, and so does a list with no invoice-coded rows.
        if(CollectionUtils.isEmpty(entityList))
            return;
        // Only rows whose ticket_code equals the invoice entity code qualify; rows (id 1, invoice
        // code) and (id 2, another code) yield ["1"].
        List<String> invoiceIds = entityList.stream().filter(r -> EntityMeta.TicketInvoice.code().equals(r.get(EntityMeta.Ticket.TICKET_CODE.code())))
                .map(r -> String.valueOf(r.get(EntityMeta.Ticket.ID.code()))).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(invoiceIds))
            return;
        // The ids are passed as strings, produced by String.valueOf from each row's id.
        specialInvoiceService.batchRemoveSpecialInvoice(invoiceIds);
    }

    @Override
    public Integer deleteBaseTicketByImageIds(List<Long> imageIds) {
        if(CollectionUtils.isEmpty(imageIds))
            return 0;

        // No tenant condition: every base ticket on these images is deleted, whichever tenant it
        // belongs to.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("image_id", ConditionOp.in, imageIds)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(ticketEntityClass(), queryRequest);
        if(tuple2Either.isLeft())
            return 0;
        tuple2Either.get()._2.stream().forEach(r -> {
            deleteBaseMainDetail(r);
        });
        deleteSpecialDetail(tuple2Either.get()._2);
        return tuple2Either.get()._2.size();
    }

    @Override
    public Integer updateBaseTicketBillCodeByImageIds(List<Long> imageIdList, Long tenantId, String billCode, BaseBillEntity baseBillEntity) {
        if(CollectionUtils.isEmpty(imageIdList))
            return 0;
        // Matches base tickets on the images for one tenant; an empty billCode below unhooks them
        // and a non-empty one hooks them to that bill.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("image_id", ConditionOp.in, imageIdList)
                .field("tenant_id", ConditionOp.eq, tenantId)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(ticketEntityClass(), queryRequest);
        if(tuple2Either.isLeft())
            return 0;
        // 从配置表中查询票据配置
        Integer checkNVatPermissionValue = configSettingsService.select(tenantId, EntityMeta.ConfigSettings.IS_CHECK_N_VAT_PERMISSION.code(),
                Integer.class, YesOrNoEnum.NO.getCode());
        // 批量更新挂接单号数据
        tuple2Either.get()._2.stream().forEach(r -> {
            // A fresh map per row holds only the fields to change, so fields not named here keep
            // their stored values.
            Map<String, Object> entityMap = Maps.newHashMap();
            Long ticketId = Long.valueOf(r.get(EntityMeta.Ticket.ID.code()).toString());
            String ticketCode = StringHelp.safeToString(r.get(EntityMeta.Ticket.TICKET_CODE.code()));
            String purchaserTaxNo = StringHelp.safeToString(r.get(EntityMeta.Ticket.PURCHASER_TAX_NO.code()));
            String purchaserName = StringHelp.safeToString(r.get(EntityMeta.Ticket.PURCHASER_NAME.code()));
            // An empty billCode unhooks: bill_code, bill_entity_code and bill_type_code get "-",
            // link ids get 0 and is_hooked, is_cover and is_add get NO.
            if(ValidatorUtil.isEmpty(billCode)){
                entityMap.put("bill_code", "-");
                entityMap.put("billOTMTicket.id", 0L);
                entityMap.put("is_hooked", YesOrNoEnum.NO.getCode());
                // Hook time and bill system source receive EmptyValue.emptyValue rather than a "-"
                // or 0 placeholder.
                entityMap.put(EntityMeta.Ticket.HOOK_TIME.code(), EmptyValue.emptyValue);
                entityMap.put(EntityMeta.Ticket.BILL_SYSTEM_SOURCE.code(), EmptyValue.emptyValue);
                entityMap.put(EntityMeta.Ticket.BILL_O_T_M_TICKET_ID.code(), 0L);
                entityMap.put("is_cover", YesOrNoEnum.NO.getCode());
                entityMap.put("bill_entity_code", "-");
                entityMap.put("bill_type_code", "-");
                entityMap.put("is_add", YesOrNoEnum.NO.getCode());
            }else{
                // Hooking sets is_hooked and is_cover to YES and stamps the hook time even when
                // baseBillEntity is null; in that case only these four fields change.
                entityMap.put("bill_code", billCode);
                entityMap.put("is_hooked", YesOrNoEnum.YES.getCode());
                entityMap.put(EntityMeta.Ticket.HOOK_TIME.code(), System.currentTimeMillis());
                entityMap.put("is_cover", YesOrNoEnum.YES.getCode());
                // Link ids, bill type fields and the bill's system source come from
                // baseBillEntity, so they are only written when a bill object is given.
                if(baseBillEntity != null){
                    entityMap.put("billOTMTicket.id", baseBillEntity.getId());
                    // 开启非增值税权限校验、非发票且票据购方信息为空时
                    if (YesOrNoEnum.YES.getCode().equals(checkNVatPermissionValue) && !EntityMeta.TicketInvoice.code().equals(ticketCode)
                            && ValidatorUtil.isEmpty(purchaserTaxNo) && ValidatorUtil.isEmpty(purchaserName)) {
                        // 单据购方税号有值时，带入单据的购方及组织信息
                        if (ValidatorUtil.isNotEmpty(baseBillEntity.getPurchaserTaxNo())) {
                            // Example: setting YES, a row whose ticket_code is not the invoice
                            // code, with empty purchaser tax number and name, and a bill whose tax
                            // number is set: the bill's purchaser name and three org fields are
                            // copied too. Invoice rows, and rows with either purchaser value
                            // present, keep their own.
                            entityMap.put(EntityMeta.Ticket.PURCHASER_TAX_NO.code(), baseBillEntity.getPurchaserTaxNo());
                            entityMap.put(EntityMeta.Ticket.PURCHASER_NAME.code(), baseBillEntity.getPurchaserName());
                            entityMap.put(EntityMeta.Ticket.ORG_ID.code(), baseBillEntity.getOrgId());
                            entityMap.put(EntityMeta.Ticket.ORG_CODE.code(), baseBillEntity.getOrgCode());
                            entityMap.put(EntityMeta.Ticket.ORG_NAME.code(), baseBillEntity.getOrgName());
                        }
                    }
                    // bill_entity_code is only filled when blank, and it takes the bill's type
                    // code, the same value bill_type_code gets below.
                    String billEntityCode = MapUtils.getString(r, EntityMeta.Ticket.BILL_ENTITY_CODE.code());
                    if (StringUtils.isBlank(billEntityCode)) {
                        entityMap.put("bill_entity_code", baseBillEntity.getBillTypeCode());
                    }
                    String billTypeCode = MapUtils.getString(r, EntityMeta.Ticket.BILL_TYPE_CODE.code());
                    if (StringUtils.isBlank(billTypeCode)) {
                        entityMap.put("bill_type_code", baseBillEntity.getBillTypeCode());
                    }
                    // Bill system source and the ticket link id are overwritten on every hook,
                    // unlike the two code fields above.
                    entityMap.put(EntityMeta.Ticket.BILL_SYSTEM_SOURCE.code(), baseBillEntity.getSystemSource());
                    entityMap.put(EntityMeta.Ticket.BILL_O_T_M_TICKET_ID.code(), baseBillEntity.getId());
                }
            }
            // The update result is ignored, and the method returns the number of rows found, not
            // the number updated.
            entityService.updateById(ticketEntityClass(), ticketId, entityMap);
        });
        return tuple2Either.get()._2.size();
    }

    /**
     * 更新协同的票据单号
     * @param entityMap
     * @param ticketMap
     * @param ticketId
     */
    private void updateAntTicket(Map<String, Object> entityMap, Map<String, Object> ticketMap, Long ticketId) {
        // Sets is_hooked from the bill_code already in ticketMap and stamps the hook time when one
        // is present; an empty bill_code returns before any update is sent.
        logger.info("协同挂接单号：ticketId【{}】业务单【{}】影像数【{}】id【{}】",
                ticketId, ticketMap.get(EntityMeta.Ticket.BILL_CODE.code()));
        if(ValidatorUtil.isEmpty(ticketMap.get(EntityMeta.Ticket.BILL_CODE.code())))
            return;
        String billCode = ticketMap.get(EntityMeta.Ticket.BILL_CODE.code()).toString();
        // is_hooked is set to NO first and raised to YES with a hook time when the text form of
        // the code is non-empty.
        entityMap.put(EntityMeta.Ticket.IS_HOOKED.code(), YesOrNoEnum.NO.getCode());
        if(ValidatorUtil.isNotEmpty(billCode)) {
            entityMap.put(EntityMeta.Ticket.IS_HOOKED.code(), YesOrNoEnum.YES.getCode());
            entityMap.put(EntityMeta.Ticket.HOOK_TIME.code(), System.currentTimeMillis());
        }
        entityService.updateById(ticketEntityClass(), ticketId, entityMap);
    }

    @Override
    public List<TicketEntity> selectTicketList(List<Long> ticketIds, String ticketCode) {
        if(CollectionUtils.isEmpty(ticketIds))
            return Collections.emptyList();

        // Unlike selectBaseTicketByIds, this reads the typed entity named by ticketCode, then
        // converts the rows to TicketEntity.
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByConditionWithIds(entityClass(ticketCode), ticketIds, new RequestBuilder().build());
        if(tuple2Either.isLeft())
            return Collections.emptyList();
        return BeanUtils.convertObject(tuple2Either.get()._2, TicketEntity.class);
    }

    @Override
    public Integer updateTicketExceInfo(Long ticketID, String ticketCode, Integer exceStatus, String exceInfo,
                                     Integer warnStatus, String warnInfo) {
        // All four values are passed to the update as given, and the target is the typed entity
        // named by ticketCode.
        Map<String, Object> param = Maps.newHashMap();
        param.put("exception_status", exceStatus);
        param.put("exception_info", exceInfo);
        param.put("warning_status", warnStatus);
        param.put("warning_info", warnInfo);
        Either<String, Integer> updateEither = entityService.updateById(entityClass(ticketCode), ticketID, param);
        if(updateEither.isLeft())
            return 0;
        return updateEither.get();
    }

    @Override
    public void insertTicketManyData(TicketRecogBean recogBean) {
        // Looks up the "ticketMany" row for this image, with no tenant condition.
        List<Map<String, Object>> mapList = selectTicketByImageID(recogBean.getImageId(), "ticketMany");
        Map<String, Object> entityMap = Maps.newHashMap();
        Long ticketID = null;
        // An existing row on this image is reused whole, so the update later resends every stored
        // field along with the changes; with none, a new map and a null id send addTicketByCode
        // down its create path.
        if(!CollectionUtils.isEmpty(mapList)) {
            entityMap = mapList.get(0);
            ticketID = Long.valueOf(mapList.get(0).get("id").toString());
        }
        // An absent recognition list counts as zero.
        // Example: 3 recognised images gives image_num 3.
        entityMap.put("image_num", null == recogBean.getRecogList() ? 0 : recogBean.getRecogList().size());
        // Every call resets check_status to NOT_CHECK, whether creating or updating.
        entityMap.put("check_status", CheckStatusEnum.NOT_CHECK.getCode());
        // Descriptive fields come only from the first recognised item; with an empty list, only
        // image_num and check_status are set here.
        if(ValidatorUtil.isNotEmpty(recogBean.getRecogList())){
            Map<String, Object> recogJson = recogBean.getRecogList().get(0);
            entityMap.put("bill_entity_code", recogJson.get("bill_entity_code"));
            // bill_type_code is filled from bill_entity_code, and system_orig and system_source
            // both come from image_source.
            entityMap.put("bill_type_code", recogJson.get("bill_entity_code"));
            entityMap.put("serial_number", recogJson.get("serial_number"));
            entityMap.put("system_orig", recogJson.get("image_source"));
            entityMap.put("system_source", recogJson.get("image_source"));
            entityMap.put("bill_code", recogJson.get("bill_code"));
            // The bill link id is read from the item's billOTMImage.id, while the image link uses
            // the bean's image id.
            entityMap.put("billOTMTicket.id", recogJson.get("billOTMImage.id"));
            entityMap.put("create_user_code", recogJson.get("create_user_code"));
            entityMap.put("imageOTMTicket.id", recogBean.getImageId());

            entityMap.put("org_id", recogJson.get("org_id"));
            entityMap.put("org_code", recogJson.get("org_code"));
            entityMap.put("org_name", recogJson.get("org_name"));

            // Rows written through this method are marked with the MULTI invoice type.
            entityMap.put(EntityMeta.Ticket.INVOICE_TYPE.code(), InvoiceType.MULTI.getCode());
        }
        // addTicketByCode then adds tenant, batch and user fields and chooses create or update
        // from ticketID.
        addTicketByCode(entityMap, "ticketMany", ticketID, recogBean);
    }

    @Override
    public List<Map<String, Object>> isCheckRepeatTicketData(String ticketCode, Long imageID, Long tenantID, JSONObject recogJson, String configField, boolean isMore) {
        // 多发票且查重字段为空时，直接返回
        if(ValidatorUtil.isEmpty(configField) && isMore)
            return new ArrayList<>();
        // Every query here is scoped to the tenant and the image.
        RequestBuilder builder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantID)
                .field("image_id", ConditionOp.eq, imageID);
        // Without a config field list, the query returns every row of this type on the image.
        if(!StringHelp.safeIsEmpty(configField)) {
            // Entries are matched exactly as split, so a list like "invoice_no, invoice_code"
            // looks for a key that starts with a space.
            List<String> fields = Arrays.stream(configField.split(","))
                    .collect(Collectors.toList());
            // Only config fields present in recogJson become conditions: config
            // "invoice_no,invoice_code" with recogJson {invoice_no: "123", amount: 5} adds just
            // invoice_no = "123".
            recogJson.entrySet().forEach(r -> {
                if (fields.contains(r.getKey()))
                    builder.field(r.getKey(), ConditionOp.eq, r.getValue());
            });
        }

        ConditionQueryRequest queryRequest = builder.build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(entityClass(ticketCode), queryRequest);
        if(tuple2Either.isLeft())
            return Collections.emptyList();
        return tuple2Either.get()._2;
    }

    @Override
    public List<Map<String, Object>> getRepeatHookedTicketData(String ticketCode, Long tenantID, Map<String, Object> entityMap, String configField, RequestBuilder builder) {
        // Delegates with containsCopyFlag false, so copies are filtered out of the result.
        return getRepeatHookedTicketData(ticketCode, tenantID, entityMap, configField, builder, false);
    }

    @Override
    public List<Map<String, Object>> getRepeatHookedTicketData(String ticketCode, Long tenantID, Map<String, Object> entityMap,
                                                               String configField, RequestBuilder builder, boolean containsCopyFlag) {
        // An empty config list or entity map returns an empty list without querying.
        if(StringHelp.safeIsEmpty(configField))
            return Collections.emptyList();
        if(ValidatorUtil.isEmpty(entityMap))
            return Collections.emptyList();
        // A given builder is extended in place, so the tenant filter, the sort and the field
        // conditions end up on the caller's object too.
        RequestBuilder newBuilder = builder;
        if(newBuilder == null){
            newBuilder = new RequestBuilder();
        }
        // Ascending scan time puts the earliest scanned duplicate first.
        newBuilder.field("tenant_id", ConditionOp.eq, tenantID)
                .sort(EntityMeta.Ticket.SCAN_TIME.code(), "asc");
        List<String> fields = Arrays.stream(configField.split(",")).collect(Collectors.toList());
        // All or nothing: if any config field is missing or blank in entityMap, no query runs and
        // an empty list is returned; "invoice_no,invoice_code" with a blank invoice_code returns
        // empty.
        for(String field : fields) {
            if(entityMap.containsKey(field) && StringUtils.isNotBlank(StringHelp.safeToString(entityMap.get(field)))) {
                newBuilder.field(field, ConditionOp.eq, entityMap.get(field));
            }else{
                return Collections.emptyList();
            }
        }

        ConditionQueryRequest queryRequest = newBuilder.build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(entityClass(ticketCode), queryRequest);
        if(tuple2Either.isLeft())
            return Collections.emptyList();
        // With containsCopyFlag true, every match comes back; otherwise rows whose copy flag
        // MapUtils.getBoolean reads as true are dropped, and rows with an absent or false flag
        // stay.
        if (containsCopyFlag) {
            return tuple2Either.get()._2;
        }
        return tuple2Either.get()._2.stream()
                .filter(map -> !Boolean.TRUE.equals(MapUtils.getBoolean(map, EntityMeta.Ticket.COPY_FLAG.code())))
                .collect(Collectors.toList());
    }

    @Override
    public Map<String, Object> selectByTicketCode(String ticketCode, Long ticketID){
        // Reads one row of the typed entity by id; a Left gives null.
        Either<String, Map<String, Object>> mapEither = entityService.findOne(entityClass(ticketCode), ticketID);
        if(mapEither.isLeft())
            return null;
        return mapEither.get();
    }

    @Override
    public Map<String, Object> selectByParentTicketID(String pTicketCode, String sTicketCode, Long pTicketID){
        // The row is fetched by pTicketID from the entity named by sTicketCode; a Left gives null.
        Either<String, Map<String, Object>> mapEither = entityService.findOne(entityClass(sTicketCode), pTicketID);
        if(mapEither.isLeft())
            return null;
        Map<String, Object> resultMap = Maps.newHashMap();
        // Keys starting with sTicketCode lose that prefix plus one separator character, so
        // "ticketInvoice.invoice_no" becomes "invoice_no" for code "ticketInvoice"; other keys are
        // copied unchanged.
        mapEither.get().entrySet().forEach(r -> {
            if(r.getKey().startsWith(sTicketCode)){
                String key = r.getKey().substring(sTicketCode.length()+1);
                resultMap.put(key, r.getValue());
            }else
                resultMap.put(r.getKey(), r.getValue());
        });
        return resultMap;
    }

    @Override
    public Long addTicketByCode(Map<String, Object> entityMap, String ticketCode, Long ticketID, TicketRecogBean recogBean) {
        // These six fields are written on both paths, so an update through here also resets
        // is_hooked to NO.
        entityMap.put("image_id", recogBean.getImageId());
        entityMap.put("ticket_code", ticketCode);
        entityMap.put("tenant_id", recogBean.getTenantId());
        entityMap.put("batch_no", recogBean.getBatchNo());
        entityMap.put("is_public", recogBean.getIsPublic());
        entityMap.put("is_hooked", YesOrNoEnum.NO.getCode());
        // The update path returns the given ticketID whatever updateById replies.
        if(null != ticketID) {
            entityMap.put("update_time", System.currentTimeMillis());
            entityMap.put("update_user_id", recogBean.getScanUserId());
            entityMap.put("update_user_name", recogBean.getScanUserName());
            entityService.updateById(entityClass(ticketCode), ticketID, entityMap);
        }else{
            // One timestamp serves create_time and scan_time so they match exactly, until a scan
            // time in the bean replaces the latter.
            long currentTime = System.currentTimeMillis();
            entityMap.put("create_time", currentTime);
            entityMap.put("create_user_id", recogBean.getScanUserId());
            entityMap.put("create_user_name", recogBean.getScanUserName());
            entityMap.put("scan_user_id", recogBean.getScanUserId());
            entityMap.put("scan_user_name", recogBean.getScanUserName());
            entityMap.put("scan_time", currentTime);

            if (recogBean.getScanTime() != null) {
                entityMap.put(EntityMeta.Ticket.SCAN_TIME.code(), recogBean.getScanTime());
            }
            // Virtual tickets on the same image are deleted before the new row is created, along
            // with their detail and special invoice data, through deleteBaseTicketByID.
            List<TicketEntity> virtualList = selectBaseTicket(recogBean.getImageId(),
                    EntityMeta.TicketVirtual.code());
            if (ValidatorUtil.isNotEmpty(virtualList)) {
                virtualList.forEach(r -> deleteBaseTicketByID(r.getId()));
            }
            // 图片是否被删除了
            if(entityService.findOne(entityClass(EntityMeta.Image.code()), recogBean.getImageId()).isLeft())
                return null;
            // If the image lookup above failed, the method has already returned null after the
            // virtual tickets were removed. A Left from create leaves ticketID null, so null is
            // the create path's failure result.
            Either<String, Long> iEntityEither = entityService.create(entityClass(ticketCode), entityMap);
            if(iEntityEither.isRight())
                ticketID = iEntityEither.get();
        }
        return ticketID;
    }

    @Override
    public Integer updateTicketByParam(Long ticketID, String ticketCode, Map<String, Object> entityMap){
        // Sends the caller's map as-is to the typed entity; a Left gives 0.
        Either<String, Integer> integerEither = entityService.updateById(entityClass(ticketCode), ticketID, entityMap);
        if(integerEither.isLeft())
            return 0;
        return integerEither.get();
    }

    @Override
    public Integer deleteTicketByCode(String ticketCode, Long ticketID){
        // 非从录入单据时
        IEntityClass entityClass = ticketDetailService.entityDetailClass(ticketCode + "Detail");
        // Codes without a detail entity skip the special invoice cleanup and only delete the row.
        if(null == entityClass) {
            // 直接删除票据
            Either<String, Integer> integerEither = entityService.deleteOne(entityClass(ticketCode), ticketID);
            if(integerEither.isLeft())
                return 0;
            return integerEither.get();
        }
        // 删除明细表数据
        ticketDetailService.deleteTicketDetail(entityClass, ticketID);
        //  删除专票明细数据
        Either<String, Map<String, Object>> mapEither = entityService.findOne(entityClass(ticketCode), ticketID);
        // The row is read before deleteOne so its ticket_code and id are still available to pick
        // out special invoice data.
        if (mapEither.isRight()) {
            deleteSpecialDetail(Arrays.asList(mapEither.get()));
        }
        // The returned value is the delete count from the store, or 0 on a Left.
        Either<String, Integer> integerEither = entityService.deleteOne(entityClass(ticketCode), ticketID);
        if(integerEither.isLeft())
            return 0;
        return integerEither.get();
    }

    @Override
    public Long insertInheritTicketByCode(String ticketCode, Map<String, Object> entityMap) {
        // Unlike insertBaseTicket, a Left gives null here rather than 0.
        Either<String, Long> iEntityEither = entityService.create(entityClass(ticketCode), entityMap);
        if(iEntityEither.isLeft())
            return null;
        return iEntityEither.get();
    }

    @Override
    public List<TicketEntity> selectBaseTicketByBillCode(Long tenantId,String billCode){
        // A mutable list that gathers every page; an empty bill code returns it empty.
        List<TicketEntity> result = new ArrayList<>();
        if(StringHelp.safeIsEmpty(billCode))
            return result;
        // The request starts at the builder's default page number and size, and the loop below
        // advances the page number.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("bill_code", ConditionOp.eq, billCode)
                .field("tenant_id", ConditionOp.eq, tenantId)
                .build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either;

        // _1 is taken as the total match count: with a total of 45 and page size 20, pages 1, 2
        // and 3 are read, since 45 > 20 and 45 > 40 continue the loop but 45 > 60 stops it.
        while (true){
            tuple2Either = entityService.findByCondition(ticketEntityClass(), queryRequest);
            // A Left on a later page stops the loop and keeps the rows already collected.
            if(tuple2Either.isLeft())
                break;
            result.addAll(BeanUtils.convertObject(tuple2Either.get()._2, TicketEntity.class));
            queryRequest.setPageNo(queryRequest.getPageNo()+1);
            // 仍有未取出的数据时继续查询下一页
            if(tuple2Either.get()._1 > (queryRequest.getPageNo()-1) * queryRequest.getPageSize()){
                continue;
            }else
                break;
        }

        return result;
    }

    @Override
    public List<Map<String, Object>> selectBaseTicketByBillCode(Long tenantId, String billCode, Integer pageNo,
                                                                Integer pageSize, String notEqTicketCode) {
        if(StringHelp.safeIsEmpty(billCode))
            return Collections.emptyList();

        // ticket_code must differ from notEqTicketCode; pageNo and pageSize are passed through
        // unchecked, and raw maps are returned.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("bill_code", ConditionOp.eq, billCode)
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("ticket_code", ConditionOp.ne, notEqTicketCode)
                .pageNo(pageNo)
                .pageSize(pageSize)
                .build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either;
        tuple2Either = entityService.findByCondition(ticketEntityClass(), queryRequest);
        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }
        return tuple2Either.get()._2;
    }

    @Override
    public List<TicketEntity> selectBaseTicketByBillCode(Long tenantId, String billCode, Integer pageNo, Integer pageSize) {
        if(StringHelp.safeIsEmpty(billCode))
            return Collections.emptyList();

        // Reads one caller-chosen page of the bill's base tickets, unlike the two-argument
        // overload, which reads every page.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("bill_code", ConditionOp.eq, billCode)
                .field("tenant_id", ConditionOp.eq, tenantId)
                .pageNo(pageNo)
                .pageSize(pageSize)
                .build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either;
        tuple2Either = entityService.findByCondition(ticketEntityClass(), queryRequest);
        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }
        return BeanUtils.convertObject(tuple2Either.get()._2, TicketEntity.class);
    }

    @Override
    public Map<String, List<Map<String, Object>>> selectTicketByBillCode(Long tenantId, String billCode) {
        // Loads every base ticket of the bill across all pages, then re-reads each ticket code's
        // rows from its own typed entity.
        List<TicketEntity> ticketEntities = this.selectBaseTicketByBillCode(tenantId, billCode);
        if (ValidatorUtil.isEmpty(ticketEntities)) {
            return new HashMap<>();
        }
        // Collectors.groupingBy throws NullPointerException if any ticket has a null code.
        Map<String, List<TicketEntity>> ticketMap = ticketEntities.stream().collect(Collectors.groupingBy(TicketEntity::getTicketCode));
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        ticketMap.entrySet().forEach(entry -> {
            // The page size is the group size plus 1000 on page 1, so three invoice tickets give a
            // page size of 1003, letting the typed query fit on one page.
            List<Map<String, Object>> tickets = selectTicketByBillCode(tenantId, entry.getKey(), billCode, 1, entry.getValue().size() + 1000);
            result.put(entry.getKey(), tickets);
        });
        return result;
    }

    @Override
    public List<Map<String, Object>> selectTicketByBillCode(Long tenantId, String ticketCode, String billCode,
                                                            Integer pageNo, Integer pageSize) {
        // No ticket_code condition is added; the entity class named by ticketCode alone limits the
        // rows to that type.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .pageNo(pageNo)
                .pageSize(pageSize)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either;

        tuple2Either = entityService.findByCondition(entityClass(ticketCode), queryRequest);
        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }
        return tuple2Either.get()._2;
    }

    @Override
    public List<TicketEntity> selectBaseTicketByBillCodes(Long tenantId, List<String> billCodes) {
        // An empty bill code list returns an empty list without querying.
        if (StringHelp.safeIsEmpty(billCodes)) {
            return Collections.emptyList();
        }
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("bill_code", ConditionOp.in, billCodes)
                .field("tenant_id", ConditionOp.eq, tenantId)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(ticketEntityClass(), queryRequest);
        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }
        return BeanUtils.convertObject(tuple2Either.get()._2, TicketEntity.class);
    }

    @Override
    public List<TicketEntity> selectBaseTicketByBillCodes(Long tenantId, String ticketCode, List<String> billCodes) {
        if (StringHelp.safeIsEmpty(billCodes)) {
            return Collections.emptyList();
        }
        // Also filters on ticket_code within the base entity, unlike the overload above.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field(EntityMeta.Ticket.TENANT_ID.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.Ticket.BILL_CODE.code(), ConditionOp.in, billCodes)
                .field(EntityMeta.Ticket.TICKET_CODE.code(), ConditionOp.eq, ticketCode)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(ticketEntityClass(), queryRequest);
        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }
        return BeanUtils.convertObject(tuple2Either.get()._2, TicketEntity.class);
    }

    @Override
    public Integer ticketCountByBillCode(Long tenantId, String billCode, String ticketTypeCode) {
        if(StringHelp.safeIsEmpty(billCode))
            return 0;

        // ticket_code is only added when a type code is given; otherwise every ticket on the bill
        // is counted.
        RequestBuilder queryRequest = new RequestBuilder()
                .field("bill_code", ConditionOp.eq, billCode)
                .field("tenant_id", ConditionOp.eq, tenantId);
        if(ValidatorUtil.isNotEmpty(ticketTypeCode)){
            queryRequest.field("ticket_code", ConditionOp.eq, ticketTypeCode);
        }
        return entityService.count(ticketEntityClass(), queryRequest.build());
    }

    @Override
    public Integer exceptionTicketCountByBillCode(Long tenantId, String billCode) {
        if(StringHelp.safeIsEmpty(billCode))
            return 0;

        // Counts the bill's tickets flagged with an exception; an empty bill code gives 0.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("bill_code", ConditionOp.eq, billCode)
                .field("exception_status", ConditionOp.eq, ExceptionStatusEnum.YES.getCode())
                .field("tenant_id", ConditionOp.eq, tenantId)
                .build();
        return entityService.count(ticketEntityClass(), queryRequest);
    }

    @Override
    public Integer warningTicketCountByBillCode(Long tenantId, String billCode) {
        if(StringHelp.safeIsEmpty(billCode))
            return 0;

        // Counts the bill's tickets flagged with a warning; an empty bill code gives 0.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("bill_code", ConditionOp.eq, billCode)
                .field("warning_status", ConditionOp.eq, WarningStatusEnum.YES.getCode())
                .field("tenant_id", ConditionOp.eq, tenantId)
                .build();
        return entityService.count(ticketEntityClass(), queryRequest);
    }

    @Override
    public Map<String, Object> setTicketManyEntity(Integer exceNum, Integer warnNum, StringBuffer exceBuffer,
                                                 StringBuffer warnBuffer, Integer imageNum) {
        // Builds the summary map only; nothing is written to the store here.
        Map<String, Object> manyMap = Maps.newHashMap();
        manyMap.put("image_num", imageNum);
        manyMap.put("exception_num", exceNum);
        manyMap.put("warning_num", warnNum);
        // A positive count sets the status to YES, so exceNum 2 and warnNum 0 give
        // exception_status YES and warning_status NO; a null count fails on unboxing.
        if(exceNum > 0)
            manyMap.put("exception_status", YesOrNoEnum.YES.getCode());
        else
            manyMap.put("exception_status", YesOrNoEnum.NO.getCode());
        // The buffers are copied into strings as they stand when this is called.
        manyMap.put("exception_info", exceBuffer.toString());
        if(warnNum > 0)
            manyMap.put("warning_status", YesOrNoEnum.YES.getCode());
        else
            manyMap.put("warning_status", YesOrNoEnum.NO.getCode());
        manyMap.put("warning_info", warnBuffer.toString());
        return manyMap;
    }

    @Override
    public Integer countTicketByBillCode(Long tenantId, String ticketCode, String billCode) {
        // Unlike ticketCountByBillCode, there is no guard on an empty billCode; the count runs on
        // the typed entity named by ticketCode.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .build();
        return entityService.count(entityClass(ticketCode), queryRequest);
    }

    @Override
    public Integer countTicketByBillCode(Long tenantId, String billCode){
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .build();
        return entityService.count(ticketEntityClass(), queryRequest);
    }

    @Override
    public Integer countTicketByBillCodeNotEqTicketCode(Long tenantId, String billCode, String notEqTicketCode) {
        // Counts the bill's base tickets of every type except notEqTicketCode.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .field("ticket_code", ConditionOp.ne, notEqTicketCode)
                .build();
        return entityService.count(ticketEntityClass(), queryRequest);
    }

    /**
     * 获取实例下显示的票据及影像页面配置
     * @param tenantId
     * @param tenantCode
     * @param pageCode 页面编码
     * @return
     */
    @Override
    public List<UltPageBoItem> getUltPageBoItemList(Long tenantId, String tenantCode, String pageCode) {
        // A missing page code falls back to "personTicket".
        String tempCode = !StringHelp.safeIsEmpty(pageCode) ? pageCode : "personTicket";
        // The key combines tenant id, tenant code and page code, so each tenant's page config is
        // cached separately.
        String key = RedisKey.getUltPageKey(tenantId, tenantCode, tempCode);
        if (redisUtils.hasKey(key)) {
            return JSONArray.parseArray(redisUtils.get(key).toString(), UltPageBoItem.class);
        }
        List<UltPageBoItem> ultPageBoItems = this.entityServiceEx.findPageBos(tempCode, tenantCode);
        // Empty results are not cached, so a page without config is re-queried on every call.
        if (CollectionUtils.isEmpty(ultPageBoItems)) {
            return Collections.emptyList();
        }
        // The JSON form is stored with the expiry argument 300L and parsed back by the branch
        // above.
        redisUtils.set(key, JSONObject.toJSONString(ultPageBoItems), 300L);
        return ultPageBoItems;
    }

    @Override
    public Integer countByCondition(String ticketCode, ConditionQueryRequest request) {
        // Counts rows of the typed entity with the caller's own request.
        return entityService.count(entityClass(ticketCode), request);
    }

    @Override
    public List<Map<String, Object>> selectByCondition(String ticketCode, ConditionQueryRequest request){
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(entityClass(ticketCode), request);
        if(tuple2Either.isLeft())
            return Collections.emptyList();

        return tuple2Either.get()._2;
    }

    @Override
    public List<TicketEntity> selectCheckingTicket() {
        // No tenant condition and a page size of 200, so one call returns at most 200 checking
        // tickets across all tenants.
        ConditionQueryRequest request = new RequestBuilder()
                .field("check_status", ConditionOp.eq, CheckStatusEnum.CHECKING.getCode())
                .pageSize(200)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(ticketEntityClass(), request);
        if (either.isLeft())
            return Collections.emptyList();
        return BeanUtils.convertObject(either.get()._2, TicketEntity.class);
    }

    /**
     * 根据租户、图片id及是否复用、是否重复获取票据信息
     * @param tenantId
     * @param imageIdList
     * @param isReuse
     * @param isRepeat
     * @return
     */
    @Override
    public List<TicketEntity> selectBaseTicketByEnum(Long tenantId, List<Long> imageIdList, boolean isReuse, boolean isRepeat) {
        // imageIdList is used as given, with no empty guard.
        RequestBuilder builder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("image_id", ConditionOp.in, imageIdList);
        // A false flag adds no condition rather than requiring NO, so false means either value is
        // accepted.
        if (isReuse) {
            builder.field("is_reuse", ConditionOp.eq, YesOrNoEnum.YES.getCode());
        }
        if (isRepeat) {
            builder.field("is_repeat", ConditionOp.eq, YesOrNoEnum.YES.getCode());
        }
        ConditionQueryRequest queryRequest = builder.build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(ticketEntityClass(),
                queryRequest);
        if (either.isLeft()) {
            return Collections.emptyList();
        }
        return BeanUtils.convertObject(either.get()._2, TicketEntity.class);
    }

    @Override
    public List<TicketEntity> selectOpenApiTicket(Long tenantId, TicketReservedEnum ticketReservedEnum, List<String> openApiIds) {
        List<TicketEntity> results = new ArrayList<>();
        if (ValidatorUtil.isEmpty(openApiIds)) {
            return Lists.newArrayList();
        }
        // The queried field is named by the enum's code, letting one method search different
        // reserved id fields; at most 10000 rows are read.
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field(ticketReservedEnum.getCode(), ConditionOp.in, openApiIds)
                .pageSize(10000)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(ticketEntityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }
        return BeanUtils.convertObject(either.get()._2, TicketEntity.class);
    }

    /**
     * 重复创建判断
     * @param entity
     * @param configField
     * @return
     */
    @Override
    public List<String> selectRepeatCreateUser(TicketEntity entity, String configField) {
        // Needs a config list, an entity, a non-zero tenant and a ticket code; otherwise it
        // returns an empty list without querying.
        if(ValidatorUtil.isEmpty(configField) || entity == null || entity.getTenantId() == null
                || entity.getTenantId() == 0 || ValidatorUtil.isEmpty(entity.getTicketCode()) || ValidatorUtil.isEmpty(entity.getTicketCode()))
            return new ArrayList<>();
        // At most 100 matches are read.
        RequestBuilder builder = new RequestBuilder()
                .pageSize(100)
                .field("tenant_id", ConditionOp.eq, entity.getTenantId());
        // The entity is turned into JSON so config field names can be looked up as keys.
        JSONObject obj = BeanUtils.convertJSON(entity);
        Arrays.stream(configField.split(",")).forEach(field -> {
            if(obj.containsKey(field)) {
                builder.field(field, ConditionOp.eq, obj.get(field));
            }
        });
        ConditionQueryRequest queryRequest = builder.build();
        // A single condition means no config field matched, and the query would cover the whole
        // tenant, so it is skipped.
        if(queryRequest.getConditions().getFields().size() == 1)
            return new ArrayList<>();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(entityClass(entity.getTicketCode()), queryRequest);
        if(tuple2Either.isLeft())
            return new ArrayList<>();
        // A row without a creator name contributes the text "null" through String.valueOf;
        // duplicate names are removed.
        return tuple2Either.get()._2.stream().map(map -> String.valueOf(map.get("create_user_name")))
                .distinct().collect(Collectors.toList());
    }

    @Override
    public List<Map<String, Object>> selectTicketByInvoiceNoCode(Long tenantId, String invoiceCode, String invoiceNo, String ticketCode) {
        // No value is checked before querying, and the entity searched is the one named by
        // ticketCode.
        RequestBuilder builder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("invoice_no", ConditionOp.eq, invoiceNo)
                .field("invoice_code", ConditionOp.eq, invoiceCode);
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(entityClass(ticketCode), builder.build());
        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }
        return tuple2Either.get()._2;
    }

    @Override
    public List<Map<String, Object>> selectTicketByInvoiceNos(Long tenantId, Set<String> invoiceNos, CommitStatusEnum commitStatus, String ticketCode) {
        // A null or empty number set returns a new empty list without querying.
        if(ValidatorUtil.isEmpty(invoiceNos)){
            return new ArrayList<>();
        }
        RequestBuilder builder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("invoice_no", ConditionOp.in, invoiceNos);
        // commit_status is only filtered when a status is given.
        if (null != commitStatus) {
            builder.field(EntityMeta.Ticket.COMMIT_STATUS.code(), ConditionOp.eq, commitStatus.getCode());
        }
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(entityClass(ticketCode), builder.build());
        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }
        return tuple2Either.get()._2;
    }

    @Override
    public List<Map<String, Object>> selectTicketSaleListByTicketImageID(Long tenantId, Long ticketImageID) {
        RequestBuilder builder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("ticket_image_id", ConditionOp.eq, ticketImageID);
        // Sales list rows are matched on ticket_image_id, the link this class sets in
        // updateSalesListTicketImageId.
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(entityClass("ticketSalesList"), builder.build());
        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }
        return tuple2Either.get()._2;
    }

    @Override
    public Integer updateSalesListTicketImageId(Long tenantId, Map<Long, Long> imageIdMap) {
        // imageIdMap maps each attachment image id to its ticket image id; an empty map returns 0.
        if (ValidatorUtil.isEmpty(imageIdMap)) {
            return 0;
        }
        // The distinct ticket image ids are the map's values.
        List<Long> ticketImageIds = imageIdMap.values().stream().distinct().collect(Collectors.toList());
        if (ValidatorUtil.isEmpty(ticketImageIds)) {
            return 0;
        }
        RequestBuilder ticketBuilder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("image_id", ConditionOp.in, ticketImageIds);
        // Either.get throws when findByCondition returns a Left, so a store failure here surfaces
        // as an exception. Ticket ids are grouped by image, so tickets 100 and 101 on image 5 give
        // {5: [100, 101]}.
        Map<Long, List<Long>> imageTicketIdMap = entityService.findByCondition(ticketEntityClass(), ticketBuilder.build()).get()._2.stream()
                .collect(Collectors.groupingBy(map -> Long.parseLong(String.valueOf(map.get("image_id"))),
                        Collectors.mapping(map -> Long.parseLong(String.valueOf(map.get("id"))), Collectors.toList())));
        List<Long> imageIds = new ArrayList<>(imageIdMap.keySet());
        if (ValidatorUtil.isEmpty(imageIds)) {
            return 0;
        }
        RequestBuilder attachBuilder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("image_id", ConditionOp.in, imageIds);
        // Each base ticket on a key image is linked through ticketOTMTicket.id to the first ticket
        // of its mapped ticket image, so imageIdMap {11: 5} links the ticket on image 11 to ticket
        // 100.
        entityService.findByCondition(ticketEntityClass(), attachBuilder.build()).get()._2.stream()
                .forEach(map -> {
                    Long id = Long.parseLong(String.valueOf(map.get("id")));
                    Long attachImageId = Long.parseLong(String.valueOf(map.get("image_id")));
                    Long ticketImageId = imageIdMap.get(attachImageId);
                    List<Long> ticketIds = imageTicketIdMap.get(ticketImageId);
                    // An image whose mapped ticket image has no tickets is left unlinked.
                    if (ValidatorUtil.isNotEmpty(ticketIds)) {
                        Long ticketId = ticketIds.get(0);
                        JSONObject update = new JSONObject();
                        update.put("ticketOTMTicket.id", ticketId);
                        entityService.updateById(ticketEntityClass(), id, update);
                    }
                });
        // Sales list rows are matched by the attachment images, the keys of the map.
        RequestBuilder builder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("image_id", ConditionOp.in, imageIds);
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(entityClass("ticketSalesList"), builder.build());
        if (tuple2Either.isLeft()) {
            return 0;
        }
        // A one-element array serves as the counter because the lambda can only capture
        // effectively final locals.
        Integer[] count = {0};
        tuple2Either.get()._2.forEach(r -> {
            if (null == imageIdMap || r.get("image_id") == null
                    || imageIdMap.get(Long.valueOf(r.get("image_id").toString())) == null) {
                return;
            }
            Map<String, Object> param = Maps.newHashMap();
            // Each matching sales list row gets the mapped ticket image id, so a row on image 11
            // gets ticket_image_id 5; the method returns the sum of updateTicketByParam results.
            param.put("ticket_image_id", imageIdMap.get(Long.valueOf(r.get("image_id").toString())));
            count[0] += updateTicketByParam(Long.valueOf(r.get("id").toString()), "ticketSalesList", param);
        });
        return count[0];
    }

    @Override
    public Integer externalLockTicket(Long tenantId, String billCode) {
        // Counts the bill's tickets whose ticket_status is BEEN_SUBMITTED.
        ConditionQueryRequest request = new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .field("ticket_status", ConditionOp.eq, ExtStatusEnum.BEEN_SUBMITTED.getCode())
                .build();
        return entityService.count(ticketEntityClass(), request);
    }

    @Override
    public Integer noFinishCalculateTicket(Long tenantId, String billCode) {
        // Counts the bill's tickets whose calculation is not yet complete.
        ConditionQueryRequest request = new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .field("calculate_status", ConditionOp.ne, CalculateStatusEnum.CALCULATE_COMPLETE.getCode())
                .build();
        return entityService.count(ticketEntityClass(), request);
    }

    @Override
    public Integer defaultAndCheckingTicketCount(Long tenantId, String billCode) {
        // Counts the bill's tickets still in the DEFAULT or CHECKING check status.
        ConditionQueryRequest request = new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .field("check_status", ConditionOp.in, Arrays.asList(CheckStatusEnum.DEFAULT.getCode(), CheckStatusEnum.CHECKING.getCode()))
                .build();
        return entityService.count(ticketEntityClass(), request);
    }

    @Override
    public void setTicketCommit(Map<String, Object> ticketMap, Integer ticketCheckStatus, Long userId, String userName, Date commitTime) {
        // Only fills ticketMap for a later save; nothing is written to the store here.
        ticketMap.put("ticket_check_status", ticketCheckStatus);
        ticketMap.put("handle_status", YesOrNoEnum.YES.getCode());
        ticketMap.put("is_commit", YesOrNoEnum.YES.getCode());
        // A commit user id or name already in the map is kept when the matching argument is empty.
        if (ValidatorUtil.isNotEmpty(userId)) {
            ticketMap.put("commit_user_id", userId);
        }
        if (ValidatorUtil.isNotEmpty(userName)) {
            ticketMap.put("commit_user_name", userName);
        }
        // commitTime must not be null; its epoch milliseconds are stored.
        ticketMap.put("commit_time", commitTime.getTime());
        // Committing resets every back field to its default.
        ticketMap.put("back_status", YesOrNoEnum.NO.getCode());
        ticketMap.put("back_type", BackTypeEnum.DEFAULT.getCode());
        ticketMap.put("back_reason", BackReasonEnum.DEFAULT.getCode());
        ticketMap.put("back_remark", "");
        ticketMap.put("back_user", "");
    }

    /**
     * 获取第一条非销货清单、非附件的票据
     * @param tenantId
     * @param billCode
     * @return
     */
    @Override
    public TicketEntity selectNotSalesAndAttachment(Long tenantId, String billCode) {
        // Limited to three ticket codes with page size 1, so the first match in the store's
        // default order is returned.
        ConditionQueryRequest request = new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .field("ticket_code", ConditionOp.in, Arrays.asList("ticketInvoice",
                        "ticketOther", "ticketForm"))
                .pageSize(1)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(ticketEntityClass(), request);
        // Never returns null: a Left or zero matches yields an empty TicketEntity, so callers
        // check its fields instead.
        if (either.isLeft()) {
            return new TicketEntity();
        }
        // _1 is used as the match count before taking the first row.
        if (either.get()._1 > 0) {
            return BeanUtils.convertObject(either.get()._2.get(0), TicketEntity.class);
        }
        return new TicketEntity();
    }

    @Override
    public List<TicketEntity> selectBaseTicketByInvoiceNoAndCode(Long tenantId, String invoiceNo, String invoiceCode, String billEntityCode) {
        // All four values are compared as given, with no empty guard.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("invoice_no", ConditionOp.eq, invoiceNo)
                .field("invoice_code", ConditionOp.eq, invoiceCode)
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_entity_code", ConditionOp.eq, billEntityCode)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(ticketEntityClass(), queryRequest);
        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }
        return BeanUtils.convertObject(tuple2Either.get()._2, TicketEntity.class);
    }

    @Override
    public List<TicketEntity> selectBaseTicketByInvoiceNoAndCodeAndBillCode(Long tenantId, String invoiceNo, String invoiceCode, String billCode) {
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("invoice_no", ConditionOp.eq, invoiceNo)
                .field("invoice_code", ConditionOp.eq, invoiceCode)
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(ticketEntityClass(), queryRequest);
        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }
        return BeanUtils.convertObject(tuple2Either.get()._2, TicketEntity.class);
    }

    @Override
    public List<TicketEntity> selectNeedAutoSubmitTicket() {
        // Only purchaseBill, non-public, uncommitted invoice tickets with no exception or warning
        // and a finished calculation qualify. No tenant condition applies, and the oldest 200 by
        // create_time come first.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("bill_entity_code", ConditionOp.eq, "purchaseBill")
                .field("is_public", ConditionOp.eq, YesOrNoEnum.NO.getCode())
                .field("commit_status", ConditionOp.eq, CommitStatusEnum.NO.getCode())
                .field("exception_status", ConditionOp.eq, YesOrNoEnum.NO.getCode())
                .field("warning_status", ConditionOp.eq, YesOrNoEnum.NO.getCode())
                .field("calculate_status", ConditionOp.eq, CalculateStatusEnum.CALCULATE_COMPLETE.getCode())
                .field("ticket_code", ConditionOp.eq, "ticketInvoice")
                .pageSize(200)
                .sort("create_time", "asc")
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(ticketEntityClass(), queryRequest);
        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }
        return BeanUtils.convertObject(tuple2Either.get()._2, TicketEntity.class);
    }

    /**
     * 根据条件更新票据主录入数据
     * @param builder
     * @param update
     * @return
     */
    @Override
    public Integer updateByCondition(RequestBuilder builder, Map<String, Object> update) {
        ConditionQueryRequest request = builder.build();
        // The query and each update call Either.get, so a Left throws NoSuchElementException; the
        // result sums the update counts, so three matches updated once each give 3.
        return entityService.findByCondition(ticketEntityClass(), request).get()._2.stream()
                .mapToInt(map1 -> {
                    Long id = Long.parseLong(String.valueOf(map1.get("id")));
                    return entityService.updateById(ticketEntityClass(), id, update).get();
                }).sum();
    }

    /**
     * 根据条件更新指定票据编码的录入数据
     * @param ticketCode
     * @param builder
     * @param update
     * @return
     */
    @Override
    public Integer updateByCondition(String ticketCode, RequestBuilder builder, Map<String, Object> update) {
        // Same as the overload above, but both the query and the updates target the entity named
        // by ticketCode.
        ConditionQueryRequest request = builder.build();
        return entityService.findByCondition(entityClass(ticketCode), request).get()._2.stream()
                .mapToInt(map1 -> {
                    Long id = Long.parseLong(String.valueOf(map1.get("id")));
                    return entityService.updateById(entityClass(ticketCode), id, update).get();
                }).sum();
    }

    @Override
    public String getInvoiceType(String ticketCode, String invoiceType) {
        // A given invoice type is returned unchanged.
        if (ValidatorUtil.isNotEmpty(invoiceType)) {
            return invoiceType;
        }
        String newTicketCode = ticketCode;
        if ("ticketInvoice".equals(newTicketCode) && ValidatorUtil.isNotEmpty(invoiceType)) {
            newTicketCode = newTicketCode + "_" + invoiceType;
        }
        // Otherwise the type is derived from the ticket code, and codes the enum doesn't know fall
        // back to F_ATTACHMENT.
        InvoiceTypeEnum invoiceTypeEnum = InvoiceTypeEnum.fromTicketCode(newTicketCode);
        if (null != invoiceTypeEnum) {
            return invoiceTypeEnum.getCode();
        }
        return InvoiceTypeEnum.F_ATTACHMENT.getCode();
    }

    /**
     * 根据单号及查询条件获取挂接票据的图像id
     * @param tenantId
     * @param billCode
     * @param params
     * @return
     */
    @Override
    public List<Long> getTicketImageIdList(Long tenantId, String billCode, Map<String, String> params) {
        // Filters the base "ticket" entity by tenant and bill code, and the params below add more
        // conditions.
        RequestBuilder requestBuilder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .item("image_id");
        // Each non-empty param becomes a condition: comma-separated values use in, so "a,b" gives
        // in [a, b], while "a" gives eq "a".
        if (ValidatorUtil.isNotEmpty(params)) {
            params.entrySet()
                    .stream()
                    .filter(entry -> ValidatorUtil.isNotEmpty(entry.getValue()))
                    .forEach(entry ->{
                        String[] values = entry.getValue().split(",");
                        if (values.length > 1) {
                            requestBuilder.field(entry.getKey(), ConditionOp.in, values);
                        } else {
                            requestBuilder.field(entry.getKey(), ConditionOp.eq, entry.getValue());
                        }
                    });
        }
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass("ticket"),
                requestBuilder.build());
        if (either.isLeft() || ValidatorUtil.isEmpty(either.get()._2)) {
            return new ArrayList<>();
        }
        // Rows without image_id are skipped, and duplicates are removed in first-seen order.
        return either.get()._2.stream()
                .filter(r -> ValidatorUtil.isNotEmpty(r.get("image_id")))
                .map(map -> Long.valueOf(map.get("image_id").toString()))
                .distinct()
                .collect(Collectors.toList());
    }

    // 判断票据否是新增
    @Override
    public void handleTicketIsAddFlag(List<Long> imageIdList, Long tenantId, BaseBillEntity baseBillEntity) {
        // No guard on an empty or null imageIdList.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("image_id", ConditionOp.in, imageIdList)
                .field("tenant_id", ConditionOp.eq, tenantId)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(ticketEntityClass(), queryRequest);
        if (tuple2Either.isLeft()) {
            return;
        }
        // 批量更新票据新增字段
        tuple2Either.get()._2.stream().forEach(r -> {
            Map<String, Object> entityMap = Maps.newHashMap();
            // is_add is YES only for a bill with a non-empty bill code and a positive back type:
            // back type 2 gives YES, while a null bill, an empty code or back type 0 gives NO.
            if (baseBillEntity != null && !ValidatorUtil.isEmpty(baseBillEntity.getBillCode())) {
                entityMap.put("is_add", YesOrNoEnum.NO.getCode());
                if (baseBillEntity.getBackType() != null && baseBillEntity.getBackType() > 0){
                    entityMap.put("is_add", YesOrNoEnum.YES.getCode());
                }
            } else {
                entityMap.put("is_add", YesOrNoEnum.NO.getCode());
            }
            // Each row is updated on its own, and the results are not checked.
            entityService.updateById(ticketEntityClass(), Long.valueOf(r.get("id").toString()), entityMap);
        });
    }

    /**
     * 查询所有票据类型
     * @param ticketEntityList
     */
    @Override
    public Set<String> queryTicketCode(List<TicketEntity> ticketEntityList) {
        if(ValidatorUtil.isEmpty(ticketEntityList)){
            return new HashSet<>();
        }
        // Returns the key set of the grouping map, so ticket order is not kept; a null ticket code
        // makes groupingBy throw.
        Map<String, List<TicketEntity>> groupMap = ticketEntityList.stream().collect(Collectors.groupingBy(ticketEntity -> ticketEntity.getTicketCode()));
        return groupMap.keySet();
    }

    /**
     * 根据业务单号查询所有票据
     * @return
     */
    @Override
    public Map<String, List<Map<String, Object>>> queryTicketMap(Long tenantId, String billCode) {
        // 根据业务单号查询下面所有票据
        List<TicketEntity> ticketEntityList = this.selectBaseTicketByBillCode(tenantId, billCode);
        // The codes come from every page of the bill's base tickets.
        Set<String> ticketCodeSet = this.queryTicketCode(ticketEntityList);

        // LinkedHashMap keeps groups in the order they are first put, which follows the set's
        // iteration order.
        Map<String, List<Map<String, Object>>> ticketMap = new LinkedHashMap<>();
        for (String ticketCode : ticketCodeSet) {
            // Each code reads at most 10000 rows, page 1, from its own typed entity.
            List<Map<String, Object>> ticketList = this.selectTicketByBillCode(tenantId, ticketCode, billCode, 1, 10000);
            // 非发票、非附件的票据归为一类
            if (EntityMeta.TicketInvoice.code().equals(ticketCode) ||
                    EntityMeta.TicketAttachment.code().equals(ticketCode)) {
                ticketMap.put(ticketCode, ticketList);
            } else {
                // Every other code is merged into the single "noneTicketInvoice" list.
                if (ticketMap.get("noneTicketInvoice") == null) {
                    ticketMap.put("noneTicketInvoice", new ArrayList<>());
                }
                ticketMap.get("noneTicketInvoice").addAll(ticketList);
            }
        }
        return ticketMap;
    }

    /**
     * 根据发票号、发票代码、发票联次和租户查询
     * @param tenantId
     * @param invoiceNo
     * @param invoiceCode
     * @param invoiceSheet
     * @param ticketId
     * @return
     */
    @Override
    public List<TicketEntity> selectTicketInvoiceSheet(Long tenantId, String invoiceNo, String invoiceCode, String invoiceSheet, Long ticketId) {
        RequestBuilder requestBuilder = new RequestBuilder()
                .field(EntityMeta.Ticket.TENANT_ID.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.Ticket.INVOICE_NO.code(), ConditionOp.eq, invoiceNo)
                .field(EntityMeta.Ticket.INVOICE_CODE.code(), ConditionOp.eq, invoiceCode)
                .field(EntityMeta.Ticket.INVOICE_SHEET.code(), ConditionOp.eq, invoiceSheet);
        // A positive ticketId is excluded, so the ticket being checked is not matched against
        // itself.
        if (ValidatorUtil.isNotEmpty(ticketId) && ticketId > 0) {
            requestBuilder.field(EntityMeta.Ticket.ID.code(), ConditionOp.ne, ticketId);
        }
        ConditionQueryRequest queryRequest = requestBuilder.build();
        // Searches the invoice entity for the same number, code and sheet within the tenant.
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(entityClass(EntityMeta.TicketInvoice.code()),
                queryRequest);
        if (tuple2Either.isLeft()) {
            return Lists.newArrayList();
        }
        return BeanUtils.convertObject(tuple2Either.get()._2, TicketEntity.class);
    }

    /**
     * 保存票据信息
     * @param ticketCode
     * @param invoiceMain
     */
    @Override
    public Long saveOrUpdateTicket(JSONObject invoiceMain, String ticketCode){
        Long imageId = invoiceMain.getLong("image_id");
        // A missing or zero image id returns 0 without saving.
        if (ValidatorUtil.isEmpty(imageId) || imageId == 0) {
            return 0L;
        }
        // The lookup has no tenant condition, and the first row on the image for this type is the
        // one updated.
        List<Map<String, Object>> list = selectTicketByImageID(imageId, ticketCode);
        Long ticketId;
        if(ValidatorUtil.isEmpty(list) || list.size() == 0){
            // insertInheritTicketByCode returns null when create gives a Left.
            ticketId = insertInheritTicketByCode(ticketCode, invoiceMain);
        }else{
            ticketId = Long.valueOf(String.valueOf(list.get(0).get("id")));
            // The whole invoiceMain is sent as the update, and its result isn't checked.
            entityService.updateById(entityClass(ticketCode), ticketId, invoiceMain);
        }
        return ticketId;
    }
    /*
     *根据重复标记、租户和票据编码查询票据信息
     */
    @Override
    public List<Map<String, Object>> selectTicketByRepeatTag(Long tenantId, String repeatTag, String entityCode) {
        // An empty tag returns null rather than an empty list, while a Left returns an empty list,
        // so callers must handle both.
        if (ValidatorUtil.isEmpty(repeatTag)) {
            return null;
        }
        RequestBuilder builder = new RequestBuilder()
                .field(EntityMeta.Ticket.TENANT_ID.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.Ticket.REPEAT_TAG.code(), ConditionOp.eq, repeatTag);
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(entityClass(entityCode),
                builder.build());
        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }
        return tuple2Either.get()._2;
    }

    /*
     *根据重复标记和租户查询已使用金额大于0的票据信息
     */
    @Override
    public List<Map<String, Object>> selectTicketByRepeatTagAmount(Long tenantId, String repeatTag) {
        // Same null return for an empty tag as selectTicketByRepeatTag.
        if (ValidatorUtil.isEmpty(repeatTag)) {
            return null;
        }
        RequestBuilder builder = new RequestBuilder()
                .field(EntityMeta.Ticket.TENANT_ID.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.Ticket.USED_AMOUNT.code(), ConditionOp.gt, 0)
                .field(EntityMeta.Ticket.REPEAT_TAG.code(), ConditionOp.eq, repeatTag);
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(entityClass("ticket"),
                builder.build());
        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }
        return tuple2Either.get()._2;
    }

    /**
     * 业务单号查询票据
     * @param tenantId
     * @param businessKey
     * @return
     */
    @Override
    public List<TicketEntity> selectTicketByBusinessKey(Long tenantId, String businessKey) {
        List<TicketEntity> results = new ArrayList<>();
        // An empty business key returns an empty list; otherwise at most 10000 matches are read.
        if (ValidatorUtil.isEmpty(businessKey)) {
            return Lists.newArrayList();
        }
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field(EntityMeta.Ticket.BUSINESS_KEY.code(), ConditionOp.eq, businessKey)
                .pageSize(10000)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(ticketEntityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }
        return BeanUtils.convertObject(either.get()._2, TicketEntity.class);
    }

    /**
     * Being the only constructor, it is the one Spring uses to build the bean, and it also lets a
     * caller pass the six collaborators directly.
     */
    public TicketServiceImpl(EntityServiceWrapper entityService, EntityServiceExWrapper entityServiceEx,
                             RedisUtils redisUtils, TicketDetailService ticketDetailService,
                             ConfigSettingsService configSettingsService, SpecialInvoiceService specialInvoiceService) {
        this.entityService = entityService;
        this.entityServiceEx = entityServiceEx;
        this.redisUtils = redisUtils;
        this.ticketDetailService = ticketDetailService;
        this.configSettingsService = configSettingsService;
        this.specialInvoiceService = specialInvoiceService;
    }
}
