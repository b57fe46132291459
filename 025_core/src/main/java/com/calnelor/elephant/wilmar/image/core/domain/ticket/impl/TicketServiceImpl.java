/*
 * Reads and writes ticket records through an entity service that addresses each record type by a
 * code. The codes cover the base 'ticket' class, per-type classes such as 'ticketInvoice',
 * 'ticketMany' or 'ticketSalesList', linked 'ticketException' and 'ticketWarning' rows, and
 * optional '<code>Detail' classes resolved through TicketDetailService. Most methods resolve the
 * class by code, build a ConditionQueryRequest with RequestBuilder, call the wrapper and unwrap
 * its Either, turning a Left into 0, an empty list or null depending on the method. Delete paths
 * remove exception and warning rows before main and detail rows. Bill hooking writes bill_code,
 * is_hooked and is_cover, with '-' marking unhooked tickets.
 */
package com.calnelor.elephant.wilmar.image.core.domain.ticket.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.api.client.util.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.enums.bill.BackReasonEnum;
import com.calnelor.elephant.basecommon.enums.bill.CalculateStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.UploadStepEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.ticket.ExceptionStatusEnum;
import com.calnelor.elephant.basecommon.enums.ticket.InvoiceTypeEnum;
import com.calnelor.elephant.basecommon.enums.ticket.TicketReservedEnum;
import com.calnelor.elephant.basecommon.enums.ticket.WarningStatusEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketDetailService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.enums.BackTypeEnum;
import com.calnelor.elephant.wilmar.image.core.enums.IsPublicEnum;
import com.calnelor.elephant.wilmar.image.core.expand.BizRuleService;
import com.calnelor.elephant.wilmar.image.core.expand.DroolsService;
import com.calnelor.elephant.wilmar.image.core.expand.bean.TicketRecogBean;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.TicketEntity;
import com.calnelor.elephant.wilmar.image.core.util.EntityServiceExWrapper;
import com.calnelor.elephant.wilmar.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.wilmar.image.core.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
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
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Keeps no state of its own besides the injected collaborators and the logger; entity classes are
 * looked up again on every call rather than held in fields.
 */
@Service
public class TicketServiceImpl implements TicketService {

    /**
     * Every read, write, delete and count goes through this wrapper. Its results come back as
     * Either, where Left carries the failure text that the methods below turn into 0, an empty
     * list or null.
     */
    @Autowired
    private EntityServiceWrapper entityService;

    /**
     * Used only for the parent-to-child lookup in selectByParentTicketID and for the page item
     * lists in getUltPageBoItemList.
     */
    @Autowired
    private EntityServiceExWrapper entityServiceEx;

    /**
     * Holds the cached page item lists, keyed by tenant id, tenant code and page code.
     */
    @Autowired
    private RedisUtils redisUtils;

    /**
     * Resolves the optional '<code>Detail' entity class and deletes detail rows; a null class from
     * entityDetailClass means the ticket type has no detail table, and the delete paths branch on
     * that.
     */
    @Autowired
    private TicketDetailService ticketDetailService;

    @Autowired
    private DroolsService droolsService;

    /**
     * Supplies tax_amount in addTicketByCode, computed from the entity map as it stands after the
     * common fields have been put into it.
     */
    @Autowired
    private BizRuleService bizRuleService;

    protected final Logger logger = LoggerFactory.getLogger(getClass());


    /**
     * Loads the base 'ticket' class on every call. Optional.get throws NoSuchElementException if
     * the code is not registered, so callers never receive a null class.
     */
    private IEntityClass ticketEntityClass() {
        Optional<IEntityClass> entityOpt = entityService.loadByCode("ticket");
        return entityOpt.get();
    }

    /**
     * Same lookup for any code, e.g. 'ticketInvoice', 'ticketException' or 'ticketInvoiceDetail'.
     * entityClass("ticket") resolves exactly what ticketEntityClass() does, and an unknown code
     * makes Optional.get throw rather than return null.
     */
    private IEntityClass entityClass(String ticketCode) {
        Optional<IEntityClass> entityOpt = entityService.loadByCode(ticketCode);
        return entityOpt.get();
    }

    @Override
    public Long insertBaseTicket(TicketEntity entity) {
        // The entity is converted to JSON by BeanUtils before create. A Left maps to 0L, so 0
        // stands for any failure and the reason is not passed on.
        Either<String, Long> longEither = entityService.create(ticketEntityClass(), BeanUtils.convertJSON(entity));
        if (longEither.isLeft()) {
            return 0L;
        }
        return longEither.get();
    }

    @Override
    public Integer updateBaseTicket(TicketEntity entity) {
        // Updates by entity.getId() with every field the JSON conversion carries; the count from
        // the wrapper is returned, or 0 on failure.
        Either<String, Integer> integerEither = entityService.updateById(ticketEntityClass(), entity.getId(), BeanUtils.convertJSON(entity));
        if (integerEither.isLeft()) {
            return 0;
        }
        return integerEither.get();
    }

    @Override
    public Integer deleteBaseTicketByID(Long ticketID) {
        // The row is read first because deleteBaseMainDetail needs its ticket_code and its linked
        // exception and warning ids. The result is 1 once the cascade has run, whatever each
        // individual delete inside it returned.
        Either<String, Map<String, Object>> mapEither = entityService.findOne(ticketEntityClass(), ticketID);
        if (mapEither.isLeft()) {
            return 0;
        }
        deleteBaseMainDetail(mapEither.get());
        return 1;
    }

    @Override
    public Integer deleteBaseTicketByIds(List<Long> ticketIdList) {
        if (CollectionUtils.isEmpty(ticketIdList)) {
            return 0;
        }
        // An empty RequestBuilder adds no conditions, so only the id list limits the rows. The
        // count returned is the number of rows found, not the number of deletes that succeeded.
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either
                = entityService.findByConditionWithIds(ticketEntityClass(), ticketIdList, new RequestBuilder().build());
        if (tuple2Either.isLeft()) {
            return 0;
        }
        tuple2Either.get()._2.stream().forEach(r -> deleteBaseMainDetail(r));
        return tuple2Either.get()._2.size();
    }

    @Override
    public Integer deleteTicketByIds(List<Long> ticketIdList, String ticketCode) {
        if (CollectionUtils.isEmpty(ticketIdList)) {
            return 0;
        }
        // Works on the subtype class named by ticketCode instead of the base class. Unlike
        // deleteBaseMainDetail, the detail rows are removed by this ticket's own id rather than by
        // a looked-up child id.
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either
                = entityService.findByConditionWithIds(entityClass(ticketCode), ticketIdList, new RequestBuilder().build());
        if (tuple2Either.isLeft()) {
            return 0;
        }
        tuple2Either.get()._2.stream().forEach(r -> {
            // Row ids come back as objects and are parsed through toString, so a row without an
            // 'id' key throws a NullPointerException here.
            Long ticketId = Long.valueOf(r.get("id").toString());
            logger.debug("ticketId:{},exceptionId:{},warningId:{}",ticketId,r.get("ticketException.id"),r.get("ticketWarning.id"));
            //删多行
            if (ValidatorUtil.isNumber(r.get("ticketException.id"))) {
                // ValidatorUtil.isNumber gates the parse, so a missing or non-numeric linked id
                // skips that delete instead of failing in Long.parseLong.
                Long exceptionId = Long.parseLong(String.valueOf(r.get("ticketException.id")));
                entityService.deleteOne(entityClass("ticketException"), exceptionId);
            }
            if (ValidatorUtil.isNumber(r.get("ticketWarning.id"))) {
                Long warningId = Long.parseLong(String.valueOf(r.get("ticketWarning.id")));
                entityService.deleteOne(entityClass("ticketWarning"), warningId);
            }
            //删除主体
            entityService.deleteOne(entityClass(ticketCode), ticketId);
            //删除子表
            IEntityClass entityClass = ticketDetailService.entityDetailClass(ticketCode + "Detail");
            // Returning inside the forEach lambda only ends the work for this row; the loop
            // carries on with the next one, so types without a detail class still lose their
            // exception, warning and main rows.
            if (null == entityClass) {
                return;
            }
            ticketDetailService.deleteTicketDetail(entityClass, ticketId);
        });
        return tuple2Either.get()._2.size();
    }

    @Override
    public Integer updateBaseTicketImageID(Long imageID, Long ticketID) {
        // Only image_id is sent, so every other column of the base row is left as it is.
        final Map<String, Object> param = Maps.newHashMap();
        param.put("image_id", imageID);
        Either<String, Integer> updateEither = entityService.updateById(ticketEntityClass(), ticketID, param);
        if (updateEither.isLeft()) {
            return 0;
        }
        return updateEither.get();
    }

    @Override
    public List<TicketEntity> selectBaseTicketByImageID(Long imageID) {
        // A null image id short-circuits before any query and yields an immutable empty list.
        if (null == imageID) {
            return Collections.emptyList();
        }
        ConditionQueryRequest queryRequest =
                new RequestBuilder().field("image_id", ConditionOp.eq, imageID).build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(ticketEntityClass(), queryRequest);
        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }
        final List<TicketEntity> resultList = new ArrayList<>();
        tuple2Either.get()._2.forEach(r -> {
            // Label ids arrive under the joined key 'ticketLabel.ids'. Copying them to
            // 'ticketLabel' before conversion lets BeanUtils see them under the plain key; a null
            // value is not copied.
            if (r.containsKey("ticketLabel.ids") && r.get("ticketLabel.ids") != null) {
                r.put("ticketLabel", r.get("ticketLabel.ids"));
            }
            resultList.add(BeanUtils.convertObject(r, TicketEntity.class));
        });
        return resultList;
    }

    @Override
    public List<TicketEntity> selectBaseTicket(Long imageID, String ticketCode) {
        // Both the image id and a non-empty ticket code are required; if either is missing no
        // query runs and an empty list comes back.
        if (null == imageID || StringHelp.safeIsEmpty(ticketCode)) {
            return Collections.emptyList();
        }
        ConditionQueryRequest queryRequest =
                new RequestBuilder().field(
                        "image_id", ConditionOp.eq, imageID).field(
                        "ticket_code", ConditionOp.eq, ticketCode).build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(ticketEntityClass(), queryRequest);
        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }
        return BeanUtils.convertObject(tuple2Either.get()._2, TicketEntity.class);
    }

    @Override
    public List<Map<String, Object>> selectTicketByImageID(Long imageID, String ticketCode) {
        // The query runs on the class named by ticketCode and returns raw maps, so columns
        // specific to that type are kept rather than mapped onto TicketEntity.
        ConditionQueryRequest queryRequest =
                new RequestBuilder().field("image_id", ConditionOp.eq, imageID).build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(entityClass(ticketCode), queryRequest);
        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }
        return tuple2Either.get()._2;
    }

    @Override
    public List<Map<String, Object>> selectTicketByImageIdsAndCode(Long tenantId, List<Long> imageIds, String entityCode) {
        // Returns a new ArrayList rather than Collections.emptyList, so callers can add to the
        // result even after empty input or a failed query.
        if (ValidatorUtil.isEmpty(imageIds) || ValidatorUtil.isEmpty(entityCode)) {
            return new ArrayList<>();
        }
        ConditionQueryRequest queryRequest =
                new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId)
                        .field("image_id", ConditionOp.in, imageIds).build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(entityClass(entityCode), queryRequest);
        if (either.isLeft()) {
            return new ArrayList<>();
        }
        return either.get()._2;
    }

    @Override
    public List<TicketEntity> selectBaseTicketByImageIds(Long tenantId, List<Long> imageIds) {
        if (CollectionUtils.isEmpty(imageIds)) {
            return Collections.emptyList();
        }
        ConditionQueryRequest queryRequest =
                new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId).field("image_id", ConditionOp.in, imageIds).build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(ticketEntityClass(), queryRequest);
        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }
        return BeanUtils.convertObject(tuple2Either.get()._2, TicketEntity.class);
    }

    @Override
    public TicketEntity selectBaseTicketById(Long ticketID) {
        // Null in gives null out, and a failed lookup also returns null rather than an empty
        // entity.
        if (null == ticketID) {
            return null;
        }
        Either<String, Map<String, Object>> mapEither = entityService.findOne(ticketEntityClass(), ticketID);
        if (mapEither.isLeft()) {
            return null;
        }
        return BeanUtils.convertObject(mapEither.get(), TicketEntity.class);
    }

    @Override
    public List<Map<String, Object>> selectByTicketType(Long tenantId, String ticketCode) {
        // No pageNo or pageSize is set here, and the raw base rows of one ticket type within a
        // tenant are returned as maps.
        ConditionQueryRequest queryRequest =
                new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId).field("ticket_code", ConditionOp.eq, ticketCode).build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(ticketEntityClass(), queryRequest);
        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }
        return tuple2Either.get()._2;
    }

    @Override
    public Integer checkRequestUpdate(Long ticketID, String ticketCode, String userName, Long userID, String taskID, Integer checkStatus, String checkRemark) {
        // Stamps the request side of a check: who asked, when (epoch millis), which task and with
        // what status and remark. chechResponseUpdate later writes the response time and status
        // onto the same row.
        final Map<String, Object> param = Maps.newHashMap();
        param.put("check_user_id", userID);
        param.put("check_user_name", userName);
        param.put("check_request_time", System.currentTimeMillis());
        param.put("check_status", checkStatus);
        param.put("check_task_id", taskID);
        param.put("check_remark", checkRemark);
        Either<String, Integer> updateEither = null;
        // Both branches end in the same loadByCode lookup, since entityClass("ticket") and
        // ticketEntityClass() resolve the same code; the branch only chooses which helper builds
        // the class.
        if ("ticket".equals(ticketCode)) {
            updateEither = entityService.updateById(ticketEntityClass(), ticketID, param);
        } else {
            updateEither = entityService.updateById(entityClass(ticketCode), ticketID, param);
        }
        if (updateEither.isLeft()) {
            return 0;
        }
        return updateEither.get();
    }

    @Override
    public Integer chechResponseUpdate(Long ticketID, String ticketCode, int checkStatus, String remark, Map<String, Object> paramMap) {
        // The fixed fields are put first, so a non-empty check_status or check_remark key inside
        // paramMap overrides the method arguments. For example, paramMap {check_remark:'ok'}
        // replaces the remark argument.
        final Map<String, Object> param = Maps.newHashMap();
        param.put("check_response_time", System.currentTimeMillis());
        param.put("check_status", checkStatus);
        param.put("check_remark", remark);
        if (null != paramMap && paramMap.size() > 0) {
            paramMap.entrySet().stream().forEach(r -> {
                // Empty values are dropped, so a blank field in paramMap never overwrites stored
                // data, apart from the two keys handled next.
                if (ValidatorUtil.isNotEmpty(r.getValue())) {
                    param.put(r.getKey(), r.getValue());
                }
            });
        }
        // These two keys are written after the non-empty filter above, so whenever paramMap is
        // given they are sent, even as null or empty. This lets the seller name and tax number be
        // cleared, whereas other fields in paramMap are kept only when non-empty.
        if (null != paramMap) {
            param.put("seller_name0", paramMap.get("seller_name0"));
            param.put("seller_tax_no0", paramMap.get("seller_tax_no0"));
        }

        Either<String, Integer> updateEither = null;

        if ("ticket".equals(ticketCode)) {
            updateEither = entityService.updateById(ticketEntityClass(), ticketID, param);
        } else {
            updateEither = entityService.updateById(entityClass(ticketCode), ticketID, param);
        }

        if (updateEither.isLeft()) {
            return 0;
        }
        return updateEither.get();
    }

    @Override
    public Integer deleteBaseTicketByImageID(Long imageID) {
        // A null image id returns 0 before querying; otherwise the count is the number of base
        // rows matched, each passed through the full cascade.
        if (null == imageID) {
            return 0;
        }
        ConditionQueryRequest queryRequest =
                new RequestBuilder().field("image_id", ConditionOp.eq, imageID).build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(ticketEntityClass(), queryRequest);
        if (tuple2Either.isLeft()) {
            return 0;
        }
        tuple2Either.get()._2.stream().forEach(r -> deleteBaseMainDetail(r));
        return tuple2Either.get()._2.size();
    }

    /**
     * Cascade delete for one base row map: linked exception and warning rows first, then the base
     * row, then the detail rows of its subtype child. The map must carry 'id' and 'ticket_code';
     * toString on either throws if it is absent.
     */
    private void deleteBaseMainDetail(Map<String, Object> map) {
        Long parTicketId = Long.valueOf(map.get("id").toString());
        logger.debug("ticketId:{},exceptionId:{},warningId:{}",parTicketId,map.get("ticketException.id"),map.get("ticketWarning.id"));
        //删多行
        if (ValidatorUtil.isNumber(map.get("ticketException.id"))) {
            Long exceptionId = Long.parseLong(String.valueOf(map.get("ticketException.id")));
            entityService.deleteOne(entityClass("ticketException"), exceptionId);
        }
        if (ValidatorUtil.isNumber(map.get("ticketWarning.id"))) {
            Long warningId = Long.parseLong(String.valueOf(map.get("ticketWarning.id")));
            entityService.deleteOne(entityClass("ticketWarning"), warningId);
        }
        // ticket_code names the subtype, e.g. 'ticketInvoice', whose detail class would then be
        // 'ticketInvoiceDetail'.
        String ticketCode = map.get("ticket_code").toString();
        IEntityClass entityClass = ticketDetailService.entityDetailClass(ticketCode + "Detail");
        // With no detail class only the base row is deleted. Neither path here deletes the subtype
        // row itself; the second path removes only its detail rows.
        if (null == entityClass) {
            Either<String, Integer> either = entityService.deleteOne(ticketEntityClass(), parTicketId);
            logger.info("deleteBaseMainDetail:{},deleteEither:{}", parTicketId, either);
            return;
        }
        // The child subtype row is looked up by the base id before the base row is deleted. Its
        // own id, not the base id, keys the detail rows removed below.
        final Map<String, Object> entityMap =
                this.selectByParentTicketID("ticket", ticketCode, parTicketId);
        Either<String, Integer> deleteEither = entityService.deleteOne(ticketEntityClass(), parTicketId);
        logger.info("deleteBaseMainDetail:{},deleteEither:{}", parTicketId, deleteEither);
        // If no child row was found, or the lookup failed and gave null, the detail delete is
        // skipped.
        if (ValidatorUtil.isNotEmpty(entityMap)) {
            ticketDetailService.deleteTicketDetail(entityClass, Long.valueOf(entityMap.get("id").toString()));
        }
    }

    @Override
    public Integer deleteBaseTicketByImageIds(List<Long> imageIds) {
        if (CollectionUtils.isEmpty(imageIds)) {
            return 0;
        }
        ConditionQueryRequest queryRequest =
                new RequestBuilder().field("image_id", ConditionOp.in, imageIds).build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(ticketEntityClass(), queryRequest);
        // Logs the image ids and the whole Either, so a failure text appears here before the
        // method returns 0.
        logger.info("删除单证参数:{},查询结果:{}", imageIds, tuple2Either);
        if (tuple2Either.isLeft()) {
            return 0;
        }
        tuple2Either.get()._2.stream().forEach(r -> deleteBaseMainDetail(r));
        return tuple2Either.get()._2.size();
    }

    @Override
    public Integer updateBaseTicketBillCodeByImageIds(List<Long> imageIdList, Long tenantId, BaseBillEntity baseBillEntity) {
        // billCode is used only in the log lines; the update branch below reads the code again
        // from baseBillEntity.
        String billCode = "";
        if(ValidatorUtil.isNotEmpty(baseBillEntity)){
            billCode = baseBillEntity.getBillCode();
        }
        logger.info("挂接更新单证业务单号：{},影像ID:{}",billCode,JSONObject.toJSONString(imageIdList));
        if (CollectionUtils.isEmpty(imageIdList)) {
            return 0;
        }
        ConditionQueryRequest queryRequest =
                new RequestBuilder().field("image_id", ConditionOp.in, imageIdList)
                        .field("tenant_id", ConditionOp.eq, tenantId).build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(ticketEntityClass(), queryRequest);
        // Logs the total count (_1) from the query, or 0 when the query failed.
        logger.info("挂接更新单证业务单号：{},影像ID:{},查询结果size：{}",billCode,JSONObject.toJSONString(imageIdList),tuple2Either.isRight() ? tuple2Either.get()._1 : 0);
        if (tuple2Either.isLeft()) {
            return 0;
        }
        tuple2Either.get()._2.stream().forEach(r -> {
            final Map<String, Object> entityMap = Maps.newHashMap();
            // A bill entity with a non-empty code hooks each ticket to that bill. Otherwise the
            // ticket is unhooked with '-' placeholders and hook_time 0, and '-' is the bill_code
            // value that getTicketList and selectCreateCoverFailedTicket search for.
            if (baseBillEntity != null && !ValidatorUtil.isEmpty(baseBillEntity.getBillCode())) {
                entityMap.put("bill_code", baseBillEntity.getBillCode());
                entityMap.put("is_hooked", YesOrNoEnum.YES.getCode());
                // Codes made of 'AP' or 'BK' followed by exactly 11 digits get is_cover NO;
                // anything else gets YES. For example 'BK12345678901' gives NO, while 'BK1234'
                // gives YES.
                if(baseBillEntity.getBillCode().matches("^(AP|BK)\\d{6}\\d{5}$")){
                    entityMap.put("is_cover", YesOrNoEnum.NO.getCode());
                }else{
                    entityMap.put("is_cover", YesOrNoEnum.YES.getCode());
                }
                entityMap.put("hook_time", System.currentTimeMillis());
                entityMap.put("bill_entity_code", baseBillEntity.getBillTypeCode());
            } else {
                entityMap.put("bill_code", "-");
                entityMap.put("is_hooked", YesOrNoEnum.NO.getCode());
                entityMap.put("is_cover", YesOrNoEnum.NO.getCode());
                entityMap.put("hook_time", 0L);
                entityMap.put("bill_entity_code", "-");

            }
            // Each row is updated on its own and the result is ignored, so the return value counts
            // rows matched, not rows updated.
            entityService.updateById(ticketEntityClass(), Long.valueOf(r.get("id").toString()), entityMap);
        });
        return tuple2Either.get()._2.size();
    }

    @Override
    public List<TicketEntity> selectBaseTicket(Long tenantID, List<Long> ticketDataIds) {
        if (CollectionUtils.isEmpty(ticketDataIds)) {
            return Collections.emptyList();
        }
        // The lookup is by id only, and tenant filtering happens afterwards in memory.
        // getTenantId() is dereferenced there, so a row with no tenant_id would throw.
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByConditionWithIds(ticketEntityClass(), ticketDataIds, new RequestBuilder().build());
        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }
        List<TicketEntity> ticketEntityList = BeanUtils.convertObject(tuple2Either.get()._2, TicketEntity.class);
        ticketEntityList.removeIf(entity -> !entity.getTenantId().equals(tenantID));
        return ticketEntityList;
    }

    @Override
    public List<TicketEntity> selectTicketList(List<Long> ticketIds, String ticketCode) {
        if (CollectionUtils.isEmpty(ticketIds)) {
            return Collections.emptyList();
        }
        // Ids are looked up in the class named by ticketCode, and the rows are converted to
        // TicketEntity with BeanUtils.
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByConditionWithIds(entityClass(ticketCode), ticketIds, new RequestBuilder().build());
        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }
        return BeanUtils.convertObject(tuple2Either.get()._2, TicketEntity.class);
    }

    @Override
    public Integer updateTicketExceInfo(Long ticketID, String ticketCode, Integer exceStatus, String exceInfo,
                                        Integer warnStatus, String warnInfo) {
        // All four keys are always sent, even when an argument is null.
        final Map<String, Object> param = Maps.newHashMap();
        param.put("exception_status", exceStatus);
        param.put("exception_info", exceInfo);
        param.put("warning_status", warnStatus);
        param.put("warning_info", warnInfo);

        Either<String, Integer> updateEither =
                entityService.updateById(entityClass(ticketCode), ticketID, param);
        if (updateEither.isLeft()) {
            return 0;
        }
        return updateEither.get();
    }

    @Override
    public void insertTicketManyData(TicketRecogBean recogBean) {
        // At most one 'ticketMany' row per image is reused: the first match, if any, is updated in
        // place by extending its own map, otherwise a fresh map is created. image_num is the
        // number of recognised entries, e.g. 4 entries give image_num 4, and check_status is reset
        // to NOT_CHECK in both cases.
        final List<Map<String, Object>> mapList =
                this.selectTicketByImageID(recogBean.getImageId(), "ticketMany");
        Map<String, Object> entityMap = Maps.newHashMap();
        Long ticketID = null;
        if (!CollectionUtils.isEmpty(mapList)) {
            entityMap = mapList.get(0);
            ticketID = Long.valueOf(mapList.get(0).get("id").toString());
        }
        entityMap.put("image_num", recogBean.getRecogList().size());
        entityMap.put("check_status", CheckStatusEnum.NOT_CHECK.getCode());
        this.addTicketByCode(entityMap, "ticketMany", ticketID, recogBean);
    }

    @Override
    public List<Map<String, Object>> isCheckRepeatTicketData(String ticketCode, Long imageID, Long tenantID,
                                                             JSONObject recogJson, String configField) {
        // Tenant and image_id are always conditions. Each configured field that appears in
        // recogJson adds an eq condition with its raw value, so configField
        // 'invoice_no0,invoice_code0' with a recogJson holding only invoice_no0 adds just that one
        // condition.
        final RequestBuilder builder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantID)
                .field("image_id", ConditionOp.eq, imageID);

        if (!StringHelp.safeIsEmpty(configField)) {
            final List<String> fields = Arrays.stream(configField.split(",")).collect(Collectors.toList());
            recogJson.entrySet().forEach(r -> {
                if (fields.contains(r.getKey())) {
                    builder.field(r.getKey(), ConditionOp.eq, r.getValue());
                }
            });
        }

        final ConditionQueryRequest queryRequest = builder.build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(entityClass(ticketCode), queryRequest);
        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }
        return tuple2Either.get()._2;
    }

    @Override
    public List<Map<String, Object>> getRepeatHookedTicketData(String ticketCode, Long tenantID,
                                                               Map<String, Object> entityMap, String configField, boolean isHooked) {
        // With no configured fields there is nothing to compare, so no duplicates are reported.
        if (StringHelp.safeIsEmpty(configField)) {
            return Collections.emptyList();
        }
        final List<String> fields = Arrays.stream(configField.split(",")).collect(Collectors.toList());
        final RequestBuilder builder = new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantID);
        if (isHooked) {
            builder.field("is_hooked", ConditionOp.eq, YesOrNoEnum.YES.getCode());
        }
        for (final String field : fields) {
            // A configured field present in entityMap but empty ends the check with no duplicates,
            // while fields absent from the map are skipped. With fields 'a,b', the map {a:'1'}
            // queries tenant plus a=1 only, but {a:'1', b:''} returns empty at once.
            if (entityMap.containsKey(field) && ValidatorUtil.isEmpty(entityMap.get(field))) {
                return Collections.emptyList();
            } else if (entityMap.containsKey(field) && ValidatorUtil.isNotEmpty(entityMap.get(field))) {
                builder.field(field, ConditionOp.eq, entityMap.get(field));
            }
        }
        final ConditionQueryRequest queryRequest = builder.build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(entityClass(ticketCode), queryRequest);
        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }
        return tuple2Either.get()._2;
    }

    @Override
    public Map<String, Object> selectByTicketCode(String ticketCode, Long ticketID) {
        // Returns null, not an empty map, when the lookup fails; deleteTicketByCode relies on that
        // to stop early.
        Either<String, Map<String, Object>> mapEither = entityService.findOne(entityClass(ticketCode), ticketID);
        if (mapEither.isLeft()) {
            return null;
        }
        return mapEither.get();
    }

    @Override
    public Map<String, Object> selectByParentTicketID(String pTicketCode, String sTicketCode, Long pTicketID) {
        // The parent class comes from pTicketCode and the child class from sTicketCode; a failed
        // lookup returns null.
        Either<String, Map<String, Object>> mapEither =
                entityServiceEx.findOneByParentId(entityClass(pTicketCode), entityClass(sTicketCode), pTicketID);
        if (mapEither.isLeft()) {
            return null;
        }
        final Map<String, Object> resultMap = Maps.newHashMap();
        mapEither.get().entrySet().stream().forEach(r -> {
            if (r.getKey().startsWith(sTicketCode)) {
                // Keys starting with the child code lose that code plus one separator character.
                // With sTicketCode 'ticketInvoice', 'ticketInvoice.amount' becomes 'amount'; other
                // keys are copied unchanged, and if both forms exist the one visited last wins.
                String key = r.getKey().substring(sTicketCode.length() + 1);
                resultMap.put(key, r.getValue());
            } else {
                resultMap.put(r.getKey(), r.getValue());
            }
        });
        return resultMap;
    }

    @Override
    public Long addTicketByCode(Map<String, Object> entityMap, String ticketCode, Long ticketID, TicketRecogBean recogBean) {
        // Mutates the caller's map. The common identity fields are set before getTicketTaxAmount
        // is called, so it sees them together with the recognised values; is_hooked is set to NO
        // on both insert and update.
        entityMap.put("image_id", recogBean.getImageId());
        entityMap.put("ticket_code", ticketCode);
        entityMap.put("tenant_id", recogBean.getTenantId());
        entityMap.put("batch_no", recogBean.getBatchNo());
        entityMap.put("is_public", recogBean.getIsPublic());
        entityMap.put("is_hooked", YesOrNoEnum.NO.getCode());
        entityMap.put("tax_amount", bizRuleService.getTicketTaxAmount(recogBean.getTenantId(), entityMap));

        // A non-null ticketID means update: only update_* audit fields are added, and that same id
        // is returned regardless of the update's outcome. Otherwise create_* and scan_* are set to
        // the scanning user, and the new id is returned, or null if create fails.
        if (null != ticketID) {
            entityMap.put("update_time", System.currentTimeMillis());
            entityMap.put("update_user_id", recogBean.getScanUserId());
            entityMap.put("update_user_name", recogBean.getScanUserName());
            entityService.updateById(entityClass(ticketCode), ticketID, entityMap);
        } else {
            entityMap.put("create_time", System.currentTimeMillis());
            entityMap.put("create_user_id", recogBean.getScanUserId());
            entityMap.put("create_user_name", recogBean.getScanUserName());
            entityMap.put("scan_user_id", recogBean.getScanUserId());
            entityMap.put("scan_user_name", recogBean.getScanUserName());

            Either<String, Long> iEntityEither = entityService.create(entityClass(ticketCode), entityMap);
            if (iEntityEither.isRight()) {
                ticketID = iEntityEither.get();
            }
        }
        return ticketID;
    }

    @Override
    public Integer updateTicketByParam(Long ticketID, String ticketCode, Map<String, Object> entityMap) {
        // Passes the map through unchanged to the class named by ticketCode; the count is
        // returned, or 0 on failure.
        Either<String, Integer> integerEither = entityService.updateById(entityClass(ticketCode), ticketID, entityMap);
        if (integerEither.isLeft()) {
            return 0;
        }
        return integerEither.get();
    }

    @Override
    public Integer deleteTicketByCode(String ticketCode, Long ticketID) {
        // The order differs from deleteBaseMainDetail: detail rows are removed by this ticket's
        // own id before the subtype row, and only the subtype row is deleted, not any base
        // 'ticket' row.
        Map<String, Object> ticket = this.selectByTicketCode(ticketCode, ticketID);
        if (ticket == null) {
            return 0;
        }
        logger.debug("ticketId:{},exceptionId:{},warningId:{}",ticket.get("id"),ticket.get("ticketException.id"),ticket.get("ticketWarning.id"));
        //删多行
        if (ValidatorUtil.isNumber(ticket.get("ticketException.id"))) {
            Long exceptionId = Long.parseLong(String.valueOf(ticket.get("ticketException.id")));
            entityService.deleteOne(entityClass("ticketException"), exceptionId);
        }
        if (ValidatorUtil.isNumber(ticket.get("ticketWarning.id"))) {
            Long warningId = Long.parseLong(String.valueOf(ticket.get("ticketWarning.id")));
            entityService.deleteOne(entityClass("ticketWarning"), warningId);
        }
        final IEntityClass entityClass = ticketDetailService.entityDetailClass(ticketCode + "Detail");
        if (null == entityClass) {
            // The return value is the delete count of the main row only; exception, warning and
            // detail deletes are not counted.
            Either<String, Integer> integerEither = entityService.deleteOne(entityClass(ticketCode), ticketID);
            if (integerEither.isLeft()) {
                return 0;
            }
            return integerEither.get();
        }
        ticketDetailService.deleteTicketDetail(entityClass, ticketID);
        Either<String, Integer> integerEither = entityService.deleteOne(entityClass(ticketCode), ticketID);
        if (integerEither.isLeft()) {
            return 0;
        }
        return integerEither.get();
    }

    @Override
    public Long insertInheritTicketByCode(String ticketCode, Map<String, Object> entityMap) {
        // Creates the map exactly as given, with none of the defaults addTicketByCode adds;
        // returns null on failure.
        Either<String, Long> iEntityEither = entityService.create(entityClass(ticketCode), entityMap);
        if (iEntityEither.isLeft()) {
            return null;
        }
        return iEntityEither.get();
    }

    @Override
    public List<TicketEntity> selectBaseTicketByBillCode(Long tenantId, String billCode) {
        // The list is returned even when billCode is blank, so callers always get a mutable list,
        // never null.
        List<TicketEntity> result = new ArrayList<>();
        if (StringHelp.safeIsEmpty(billCode)) {
            return result;
        }
        final RequestBuilder builder = new RequestBuilder()
                .field("bill_code", ConditionOp.eq, billCode)
                .field("tenant_id", ConditionOp.eq, tenantId);
        int pageNo = 1;
        final int pageSize = 500;
        int total = pageNo * pageSize;
        // Pages of 500 until every row reported by the total is read. Example: the first page
        // reports 1203, so pages 2 and 3 follow, and then pageNo is 4 and (4-1)*500 = 1500 is not
        // below 1203, so the loop stops.
        while ((pageNo - 1) * pageSize < total) {
            final ConditionQueryRequest request = builder.pageNo(pageNo++).pageSize(pageSize).build();
            Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                    entityService.findByCondition(ticketEntityClass(), request);
            if (either.isLeft()) {
                continue;
            }
            // total is refreshed from each successful page. A failed page keeps the old total and
            // moves on; if page 1 fails, total stays 500, pageNo becomes 2, and 500 < 500 is
            // false, so the loop still ends.
            total = either.get()._1;
            result.addAll(BeanUtils.convertObject(either.get()._2, TicketEntity.class));
        }
        return result;
    }

    @Override
    public Map<String, List<Map<String, Object>>> selectTicketByBillCode(Long tenantId, String billCode) {
        final List<TicketEntity> ticketEntities = selectBaseTicketByBillCode(tenantId, billCode);
        if (ValidatorUtil.isEmpty(ticketEntities)) {
            return new HashMap<>();
        }
        // Groups the base rows by ticket code so that each subtype class is queried once for the
        // same bill.
        final Map<String, List<TicketEntity>> ticketMap =
                ticketEntities.stream().collect(Collectors.groupingBy(TicketEntity::getTicketCode));
        final Map<String, List<Map<String, Object>>> result = new HashMap<>();
        ticketMap.entrySet().forEach(entry -> {
            // The page size is the group's size plus 1000, so one page covers the subtype rows,
            // e.g. 3 'ticketInvoice' base rows ask for page 1 of size 1003.
            final List<Map<String, Object>> tickets = selectTicketByBillCode(tenantId, entry.getKey(), billCode, 1, entry.getValue().size() + 1000);
            result.put(entry.getKey(), tickets);
        });
        return result;
    }

    @Override
    public List<TicketEntity> selectBaseTicketByBillCodes(Long tenantId, List<String> billCodes) {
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
    public Integer ticketCountByBillCode(Long tenantId, String billCode, String ticketTypeCode) {
        if (StringHelp.safeIsEmpty(billCode)) {
            return 0;
        }
        final RequestBuilder queryRequest =
                new RequestBuilder().field("bill_code", ConditionOp.eq, billCode)
                        .field("tenant_id", ConditionOp.eq, tenantId);
        if (ValidatorUtil.isNotEmpty(ticketTypeCode)) {
            queryRequest.field("ticket_code", ConditionOp.eq, ticketTypeCode);
        }
        return entityService.count(ticketEntityClass(), queryRequest.build());
    }

    @Override
    public Integer exceptionTicketCountByBillCode(Long tenantId, String billCode) {
        if (StringHelp.safeIsEmpty(billCode)) {
            return 0;
        }
        // Counts tickets on the bill whose exception_status is ExceptionStatusEnum.YES; a blank
        // bill code returns 0 without a query.
        ConditionQueryRequest queryRequest =
                new RequestBuilder().field("bill_code", ConditionOp.eq, billCode)
                        .field("exception_status", ConditionOp.eq, ExceptionStatusEnum.YES.getCode())
                        .field("tenant_id", ConditionOp.eq, tenantId).build();
        return entityService.count(ticketEntityClass(), queryRequest);
    }

    @Override
    public Integer warningTicketCountByBillCode(Long tenantId, String billCode) {
        if (StringHelp.safeIsEmpty(billCode)) {
            return 0;
        }
        ConditionQueryRequest queryRequest =
                new RequestBuilder().field("bill_code", ConditionOp.eq, billCode)
                        .field("warning_status", ConditionOp.eq, WarningStatusEnum.YES.getCode())
                        .field("tenant_id", ConditionOp.eq, tenantId).build();
        return entityService.count(ticketEntityClass(), queryRequest);
    }

    @Override
    public Map<String, Object> setTicketManyEntity(Integer exceNum,
                                                   Integer warnNum, StringBuffer exceBuffer, StringBuffer warnBuffer, Integer imageNum) {
        // Builds the summary for a 'ticketMany' row without saving it. Statuses follow the counts:
        // exceNum 2 and warnNum 0 give exception_status YES and warning_status NO. Both counts are
        // unboxed for the > 0 test and both buffers are read, so none may be null.
        final Map<String, Object> manyMap = Maps.newHashMap();
        manyMap.put("image_num", imageNum);
        manyMap.put("exception_num", exceNum);
        manyMap.put("warning_num", warnNum);
        if (exceNum > 0) {
            manyMap.put("exception_status", YesOrNoEnum.YES.getCode());
        } else {
            manyMap.put("exception_status", YesOrNoEnum.NO.getCode());
        }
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
    public List<Map<String, Object>> selectTicketByBillCode(Long tenantId, String ticketCode, String billCode, Integer pageNo, Integer pageSize) {
        // Raw subtype rows for one page of a bill; pageNo and pageSize pass straight to the
        // request.
        final ConditionQueryRequest queryRequest =
                new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId)
                        .field("bill_code", ConditionOp.eq, billCode).pageNo(pageNo).pageSize(pageSize).build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(entityClass(ticketCode), queryRequest);
        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }
        return tuple2Either.get()._2;
    }

    @Override
    public Integer countTicketByBillCode(Long tenantId, String ticketCode, String billCode) {
        final ConditionQueryRequest queryRequest =
                new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId)
                        .field("bill_code", ConditionOp.eq, billCode).build();
        return entityService.count(entityClass(ticketCode), queryRequest);
    }

    @Override
    public List<UltPageBoItem> getUltPageBoItemList(Long tenantId, String tenantCode, String pageCode) {
        // A blank pageCode falls back to 'personTicket', and the fallback also goes into the cache
        // key, so a blank page code and 'personTicket' share one entry.
        String tempCode = "personTicket";
        if (!StringHelp.safeIsEmpty(pageCode)) {
            tempCode = pageCode;
        }
        // Example: tenant 7, tenant code 'abc' and a blank page code give the key
        // 'ULT_PAGE_ITEM_LIST_7_abc_personTicket'.
        String key = "ULT_PAGE_ITEM_LIST_" + tenantId + "_" + tenantCode + "_" + tempCode;
        if (redisUtils.hasKey(key)) {
            return JSONArray.parseArray(redisUtils.get(key).toString(), UltPageBoItem.class);
        }
        final List<UltPageBoItem> ultPageBoItems = entityServiceEx.findPageBos(tempCode, tenantCode);
        // An empty result is not cached, so the next call asks the entity service again.
        if (CollectionUtils.isEmpty(ultPageBoItems)) {
            return Collections.emptyList();
        }
        // Stores the JSON array that the cache-hit branch above parses back; 300 is the expiry
        // handed to RedisUtils.
        redisUtils.set(key, JSONObject.toJSONString(ultPageBoItems), 300L);
        return ultPageBoItems;
    }

    @Override
    public Integer countByCondition(String ticketCode, ConditionQueryRequest request) {
        // Counts with the caller's request against the class named by ticketCode; no tenant
        // condition is added here.
        return entityService.count(entityClass(ticketCode), request);
    }

    @Override
    public List<Map<String, Object>> selectByCondition(String ticketCode, ConditionQueryRequest request) {
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(entityClass(ticketCode), request);
        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }
        return tuple2Either.get()._2;
    }

    @Override
    public List<TicketEntity> selectCheckingTicket() {
        // No tenant condition: this reads CHECKING tickets across all tenants, at most 200 per
        // call, with no page number set.
        ConditionQueryRequest request = new RequestBuilder()
                                            .field("check_status", ConditionOp.eq, CheckStatusEnum.CHECKING.getCode())
                                            .pageSize(200)
                                            .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(ticketEntityClass(), request);
        if(either.isLeft()){
            return Collections.emptyList();
        }

        return BeanUtils.convertObject(either.get()._2, TicketEntity.class);
    }

    @Override
    public List<TicketEntity> selectBaseTicketByEnum(Long tenantId, List<Long> imageIdList, boolean isReuse, boolean isRepeat) {
        // isReuse and isRepeat each narrow the query to that flag being YES. false means the flag
        // is not filtered at all, not that it must be NO.
        RequestBuilder builder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("image_id", ConditionOp.in, imageIdList);
            if(isReuse){
                builder.field("is_reuse", ConditionOp.eq, YesOrNoEnum.YES.getCode());
        }
        if(isRepeat){
            builder.field("is_repeat", ConditionOp.eq, YesOrNoEnum.YES.getCode());
        }
        ConditionQueryRequest queryRequest = builder.build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(ticketEntityClass(), queryRequest);
        if (either.isLeft()) {
            return Collections.emptyList();
        }

        return BeanUtils.convertObject(either.get()._2, TicketEntity.class);
    }

    @Override
    public List<TicketEntity> selectOpenApiTicket(Long tenantId, TicketReservedEnum ticketReservedEnum, List<String> openApiIds) {
        // The filter column comes from the enum's code, so one query serves whichever reserved
        // field holds the external ids; pageSize 10000 bounds a single call.
        List<TicketEntity> ticketEntityList = new ArrayList();
        if(ValidatorUtil.isEmpty(openApiIds)){
            return Lists.newArrayList();
        }
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field(ticketReservedEnum.getCode(), ConditionOp.in, openApiIds)
                .pageSize(10000)
                .build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(ticketEntityClass(), request);
        if(either.isLeft()){
            return new ArrayList<>();
        }

        return BeanUtils.convertObject(either.get()._2, TicketEntity.class);
    }

    @Override
    public List<String> selectRepeatCreateUser(TicketEntity entity, String configField) {
        // Without configured fields, an entity, a non-zero tenant and a ticket code, no query runs
        // and an empty list is returned.
        if(ValidatorUtil.isEmpty(configField) || entity == null || entity.getTenantId() == null
                || entity.getTenantId() == 0
                || ValidatorUtil.isEmpty(entity.getTicketCode())
                || ValidatorUtil.isEmpty(entity.getTicketCode())){
           return new ArrayList<>();
        }
        RequestBuilder builder = new RequestBuilder()
                        .pageSize(100)
                        .field("tenant_id", ConditionOp.eq, entity.getTenantId());
        // The entity is converted to JSON so configured column names can be looked up on it; only
        // keys present in that JSON become conditions.
        JSONObject obj = BeanUtils.convertJSON(entity);
        Arrays.stream(configField.split(",")).forEach(field -> {
            if(obj.containsKey(field)){
                builder.field(field, ConditionOp.eq, obj.get(field));
            }
        });

        ConditionQueryRequest queryRequest = builder.build();
        // If no configured field matched, only the tenant condition remains; returning empty here
        // keeps the query from matching every ticket of the tenant.
        if(queryRequest.getConditions().getFields().size() == 1){
            return  new ArrayList<>();
        }
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(entityClass(entity.getTicketCode()), queryRequest);
        if(tuple2Either.isLeft()){
            return new ArrayList<>();
        }
        // Users are reported by create_user_name, deduplicated, from at most 100 rows; a row
        // without a name yields the string "null" from String.valueOf.
        return tuple2Either.get()._2.stream().map(map -> String.valueOf(map.get("create_user_name"))).distinct().collect(Collectors.toList());
    }

    @Override
    public List<Map<String, Object>> selectTicketByInvoiceNoCode(Long tenantId, String invoiceCode, String invoiceNo, String ticketCode) {
        // Matches on the invoice number and code pair within a tenant in the class named by
        // ticketCode.
        RequestBuilder builder = new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId)
                .field("invoice_no0", ConditionOp.eq, invoiceNo)
                .field("invoice_code0", ConditionOp.eq, invoiceCode);
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(entityClass(ticketCode), builder.build());
        if(tuple2Either.isLeft()){
            return Collections.emptyList();
        }
        return tuple2Either.get()._2;
    }

    @Override
    public List<Map<String, Object>> selectTicketSaleListByTicketImageID(Long tenantId, Long ticketImageID) {
        // Sales-list rows whose ticket_image_id points at the given ticket image, within a tenant.
        RequestBuilder builder = new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId)
                                            .field("ticket_image_id", ConditionOp.eq, ticketImageID);
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(entityClass("ticketSalesList"), builder.build());

        if(tuple2Either.isLeft()){
            return Collections.emptyList();
        }

        return tuple2Either.get()._2;
    }

    /**
     * imageIdMap maps a sales-list row's image_id to the ticket image id to store in its
     * ticket_image_id. Example: {11→50} finds sales-list rows with image_id 11 and sets
     * ticket_image_id 50 on each.
     */
    @Override
    public Integer updateSalesListTicketImageId(Long tenantId, Map<Long, Long> imageIdMap) {
        if(CollectionUtils.isEmpty(imageIdMap)){
            return 0;
        }
        List<Long> imageIds = new ArrayList<>(imageIdMap.keySet());
        if(CollectionUtils.isEmpty(imageIds)){
            return 0;
        }
        RequestBuilder builder = new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId)
                .field("image_id", ConditionOp.in, imageIds);
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(entityClass("ticketSalesList"), builder.build());

        if(tuple2Either.isLeft()){
            return 0;
        }
        // A one-element array lets the lambda add up the update counts, since local variables it
        // captures must be effectively final.
        Integer[] count  = {0};
        tuple2Either.get()._2.forEach(r -> {
            // Rows whose image_id is missing or not a key of the map are skipped and add nothing
            // to the count.
            if(null == imageIdMap || r.get("image_id") == null || imageIdMap.get(Long.valueOf(r.get("image_id").toString())) == null){
                return;
            }
            final Map<String, Object> param = Maps.newHashMap();
            param.put("ticket_image_id", imageIdMap.get(Long.valueOf(r.get("image_id").toString())));
            count[0] = count[0] + this.updateTicketByParam(Long.valueOf(r.get("id").toString()), "ticketSalesList", param);
        });
        return count[0];
    }

    @Override
    public Integer noFinishCalculateTicket(Long tenantId, String billCode) {
        // ne CALCULATE_COMPLETE counts every other calculate_status, so any non-zero result means
        // some ticket on the bill is not marked complete.
        ConditionQueryRequest request =
                new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId)
                                                        .field("bill_code", ConditionOp.eq, billCode)
                                                        .field("calculate_status", ConditionOp.ne, CalculateStatusEnum.CALCULATE_COMPLETE.getCode())
                                                        .build();

        return entityService.count(ticketEntityClass(), request);
    }

    @Override
    public Integer defaultAndCheckingTicketCount(Long tenantId, String billCode) {
        // Counts tickets on the bill whose check_status is DEFAULT or CHECKING.
        ConditionQueryRequest request =
                new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId)
                        .field("bill_code", ConditionOp.eq, billCode)
                        .field("check_status", ConditionOp.in, Arrays.asList(CheckStatusEnum.DEFAULT.getCode(), CheckStatusEnum.CHECKING.getCode()))
                        .build();
        return entityService.count(ticketEntityClass(), request);
    }

    @Override
    public void setTicketCommit(Map<String, Object> ticketMap, Integer ticketCheckStatus, Long userId, String userName, Date commitTime, String billCode, String billEntityCode) {
        ticketMap.put("ticket_check_status", ticketCheckStatus);
        ticketMap.put("handle_status", YesOrNoEnum.YES.getCode());
        ticketMap.put("is_commit", YesOrNoEnum.YES.getCode());
        if(ValidatorUtil.isNotEmpty(userId)){
            ticketMap.put("commit_user_id", userId);
        }
        if(ValidatorUtil.isNotEmpty(userName)){
            ticketMap.put("commit_user_name", userName);
        }
        // commitTime must not be null; it is stored as epoch millis.
        ticketMap.put("commit_time",commitTime.getTime());
        ticketMap.put("back_status", YesOrNoEnum.NO.getCode());
        ticketMap.put("back_type", BackTypeEnum.DEFAULT.getCode());
        ticketMap.put("back_reason", BackReasonEnum.DEFAULT.getCode());
        ticketMap.put("back_remark", "");
        ticketMap.put("back_user", "");
        ticketMap.put("back_time", 0);

        // A blank billCode leaves bill_code, is_hooked and is_cover in the map as they are. The
        // is_cover rule is the same one used in updateBaseTicketBillCodeByImageIds.
        if (ValidatorUtil.isNotEmpty(billCode)) {
            ticketMap.put("bill_code", billCode);
            ticketMap.put("is_hooked", YesOrNoEnum.YES.getCode());
            if(billCode.matches("^(AP|BK)\\d{6}\\d{5}$")){
                ticketMap.put("is_cover", YesOrNoEnum.NO.getCode());
            }else{
                ticketMap.put("is_cover", YesOrNoEnum.YES.getCode());
            }

        }
        if(ValidatorUtil.isNotEmpty(billEntityCode)){
            ticketMap.put("bill_entity_code", billEntityCode);
        }
    }

    @Override
    public TicketEntity selectNotSalesAndAttachment(Long tenantId, String billCode) {
        // pageSize 1 is enough because only whether one such ticket exists matters.
        ConditionQueryRequest request =
                new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId)
                                    .field("bill_code", ConditionOp.eq, billCode)
                .field("ticket_code", ConditionOp.in, Arrays.asList("ticketInvoice","ticketOther","ticketForm"))
                .pageSize(1)
                                    .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(ticketEntityClass(), request);

        // An empty TicketEntity, never null, stands for none found or a failed query, so callers
        // must look at its fields to tell.
        if(either.isLeft()){
            return new TicketEntity();
        }
        if(either.get()._1 > 0){
            return BeanUtils.convertObject(either.get()._2.get(0), TicketEntity.class);
        }
        return new TicketEntity();
    }

    @Override
    public List<TicketEntity> selectBaseTicketByUploadFail(Long tenantId, String billCode) {
        // UploadStepEnum.failStep() supplies the set of upload_status values treated as failed.
        ConditionQueryRequest request =
                new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId)
                        .field("bill_code", ConditionOp.eq, billCode)
                        .field("upload_status", ConditionOp.in, UploadStepEnum.failStep())
                        .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(ticketEntityClass(), request);

        if(either.isLeft()){
            return new ArrayList<>();
        }
        if(either.get()._2.size() > 0){
            return BeanUtils.convertObject(either.get()._2, TicketEntity.class);
        }
        return new ArrayList<>();
    }


    @Override
    public int countNotEqTicket(Long tenantId, String billCode, String... ticketTypeCode) {
        if (StringHelp.safeIsEmpty(billCode)) {
            return 0;
        }
        final RequestBuilder queryRequest =
                new RequestBuilder().field("bill_code", ConditionOp.eq, billCode)
                        .field("tenant_id", ConditionOp.eq, tenantId);
        if (ValidatorUtil.isNotEmpty(ticketTypeCode)) {
            queryRequest.field("ticket_code", ConditionOp.ni, ticketTypeCode);
        }
        return entityService.count(ticketEntityClass(), queryRequest.build());
    }

    @Override
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> getTicketList(Long tenantId, Integer pageNo, Integer pageSize) {
        // bill_code '-' is the placeholder written for unhooked tickets, so this pages through a
        // tenant's tickets not yet on a bill.
        final ConditionQueryRequest conditionQueryRequest =
                new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId)
                        .field("bill_code", ConditionOp.eq, "-")
                        .pageNo(pageNo)
                        .pageSize(pageSize)
                        .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(entityClass("ticket"), conditionQueryRequest);
        // Unlike most methods here it returns null on failure, and on success hands back the
        // Either itself, whose _1 is the total.
        if(either.isLeft()){
            return null;
        }

        return either;
    }

    @Override
    public List<Long> getTicketImageIdList(Long tenantId, String billCode, String ticketType) {
        // Asks only for the image_id item; rows without it are dropped, and duplicates collapse
        // because several tickets can share one image.
        final ConditionQueryRequest conditionQueryRequest =
                new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId)
                        .field("bill_code", ConditionOp.eq, billCode)
                        .field("ticket_type", ConditionOp.eq, ticketType)
                        .item("image_id")
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(entityClass("ticket"), conditionQueryRequest);
        if(either.isLeft() || ValidatorUtil.isEmpty(either.get()._2)){
            return new ArrayList<>();
        }

        return either.get()._2.stream().filter(r -> ValidatorUtil.isNotEmpty(r.get("image_id")))
               .map(map -> Long.valueOf(map.get("image_id").toString())).distinct().collect(Collectors.toList());
    }

    @Override
    public Long addTicketByCode(Map<String, Object> entityMap, String ticketCode) {
        Long ticketID = null;
        Either<String, Long> iEntityEither = entityService.create(entityClass(ticketCode), entityMap);
        if (iEntityEither.isRight()) {
            ticketID = iEntityEither.get();
        }

        return ticketID;
    }

    @Override
    public boolean checkRepeatHookedTicketData(String ticketCode, Long tenantID,
                                                               Map<String, Object> entityMap, String configField, boolean isHooked) {
        if (StringHelp.safeIsEmpty(configField)) {
            return false;
        }
        final List<String> fields = Arrays.stream(configField.split(",")).collect(Collectors.toList());
        final RequestBuilder builder = new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantID);
        if (isHooked) {
            builder.field("is_hooked", ConditionOp.eq, YesOrNoEnum.YES.getCode());
        }
        entityMap.entrySet().forEach(r -> {
            if (fields.contains(r.getKey()) && ValidatorUtil.isNotEmpty(r.getValue())) {
                builder.field(r.getKey(), ConditionOp.eq, r.getValue());
            }
        });

        final ConditionQueryRequest queryRequest = builder.build();
        Integer count = entityService.count(entityClass(ticketCode), queryRequest);
        return count > 0;
    }

    @Override
    public List<Map<String, Object>> selectCooperateRepeatTicket(Long tenantId, JSONObject ticket, String configField) {
        if(ValidatorUtil.isEmpty(configField) || ValidatorUtil.isEmpty(configField)){
            return null;
        }

        final RequestBuilder builder = new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId);

        if (!StringHelp.safeIsEmpty(configField)) {
            final List<String> fields = Arrays.stream(configField.split(",")).collect(Collectors.toList());
            ticket.entrySet().forEach(r -> {
                if (fields.contains(r.getKey())) {
                    builder.field(r.getKey(), ConditionOp.eq, r.getValue());
                }
            });
        }

        final ConditionQueryRequest queryRequest = builder.build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(entityClass("ticketInvoice"), queryRequest);
        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }
        return tuple2Either.get()._2;
    }

    @Override
    public JSONObject setupTicketWithoutCalcuateField(){
        // A new object on each call, so callers may add to it without affecting later calls.
        JSONObject jsonObject = new JSONObject();
        //异常预警都要存为0
        jsonObject.put("exception_status", YesOrNoEnum.NO.getCode());
        jsonObject.put("warning_status", YesOrNoEnum.NO.getCode());
        jsonObject.put("exception_info", "");
        jsonObject.put("warning_info", "");
        //计算状态修改为计算完成
        jsonObject.put("calculate_status", CalculateStatusEnum.CALCULATE_COMPLETE.getCode());
        return jsonObject;
    }

    @Override
    public Long saveOrUpdateTicket(JSONObject invoiceMain,String ticketCode) {
        // Upsert keyed on image_id: the first existing row of the type for that image is updated,
        // else a row is created. Returns 0 without image_id, the existing id on update whatever
        // its outcome, and 0 when create fails.
        Long imageId = invoiceMain.getLong("image_id");
        Long ticketId = 0L;
        if(ValidatorUtil.isEmpty(imageId) || imageId == 0){
            return 0L;
        }
        List<Map<String, Object>> list = this.selectTicketByImageID(imageId, ticketCode);
        if(ValidatorUtil.isEmpty(list) || list.size() == 0){
            Either<String, Long> iEntityEither = entityService.create(entityClass(ticketCode), invoiceMain);
            if (iEntityEither.isRight()) {
                ticketId = iEntityEither.get();
            }
        }else{
            ticketId = Long.valueOf(String.valueOf(list.get(0).get("id")));
            entityService.updateById(entityClass(ticketCode),ticketId,invoiceMain);
        }
        return ticketId;
    }

    @Override
    public List<TicketEntity> selectMyTicketBySerialNumber(Long tenantId, String serialNumber) {
        List<TicketEntity> result = new ArrayList<>();
        if (StringHelp.safeIsEmpty(serialNumber)) {
            return result;
        }
        final RequestBuilder builder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("is_public", ConditionOp.in, Arrays.asList(IsPublicEnum.PERSONAL_COllECT.getCode(),
                        IsPublicEnum.SAP.getCode(),IsPublicEnum.COOPERATE_ETICKET.getCode(),IsPublicEnum.WGO.getCode(),IsPublicEnum.BMS.getCode()))
                .field("serial_number", ConditionOp.eq, serialNumber);
        final ConditionQueryRequest queryRequest = builder.build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(ticketEntityClass(), queryRequest);
        if (either.isLeft()) {
            return result;
        }
        result.addAll(BeanUtils.convertObject(either.get()._2, TicketEntity.class));
        return result;
    }

    @Override
    public Integer countMyTicketBySerialNumber(Long tenantId, String ticketCode, String serialNumber) {
        final ConditionQueryRequest queryRequest =
                new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId)
                        .field("is_public", ConditionOp.eq, IsPublicEnum.PERSONAL_COllECT.getCode())
                        .field("serial_number", ConditionOp.eq, serialNumber).build();
        return entityService.count(entityClass(ticketCode), queryRequest);
    }

    @Override
    public void updateTicketOrgId(Long tenantId,String billCode, Long orgId) {
        if(orgId == null || orgId == 0L){
            return;
        }
        List<TicketEntity> result = new ArrayList<>();
        final ConditionQueryRequest queryRequest =
                new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId)
                        .field("bill_code", ConditionOp.eq, billCode)
                        .field("org_id", ConditionOp.eq, 0)
                        .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(ticketEntityClass(), queryRequest);
        if(either.isLeft()){
            return;
        }
        List<Long> ids = new ArrayList<>();
        result.addAll(BeanUtils.convertObject(either.get()._2, TicketEntity.class));
        for(TicketEntity ticketEntity: result){
            // A fresh entity with only id and orgId set is converted and sent, rather than the
            // loaded row.
            TicketEntity update = new TicketEntity();
            update.setId(ticketEntity.getId());
            update.setOrgId(orgId);
            this.updateBaseTicket(update);
            ids.add(ticketEntity.getId());
        }
        logger.info("-----updateTicketOrgId:{}", JSON.toJSONString(ids));
    }

    @Override
    public List<TicketEntity> selectCreateCoverFailedTicket() {
        // Scan-collected invoices still unhooked ('-') and created at least ten minutes ago:
        // 10*60*1000 = 600000 ms before now. Oldest first, 50 per call, across all tenants.
        RequestBuilder builder = new RequestBuilder()
                .field("ticket_code",ConditionOp.eq,"ticketInvoice")
                .field("bill_code",ConditionOp.eq,"-")
                .field("is_public",ConditionOp.eq,IsPublicEnum.SCAN_COLLECT.getCode())
                .field("create_time",ConditionOp.le,System.currentTimeMillis()-10*60*1000)
                .sort("create_time","asc")
                .pageSize(50);

        ConditionQueryRequest request = builder.build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(ticketEntityClass(), request);

        if(either.isLeft()){
            return new ArrayList<>();
        }

        return BeanUtils.convertObject(either.get()._2, TicketEntity.class);
    }

    @Override
    public List<TicketEntity> selectBaseTicket(String batchNo, String purchaserTaxNo0) {
        // No tenant condition: batch number and purchaser tax number narrow the query to invoices
        // from the SAP, WGO and BMS sources, oldest first, at most 50.
        RequestBuilder builder = new RequestBuilder()
                .field("ticket_code",ConditionOp.eq,"ticketInvoice")
                .field("batch_no",ConditionOp.eq,batchNo)
                .field("purchaser_tax_no0",ConditionOp.eq,purchaserTaxNo0)
                .field("is_public",ConditionOp.in, IsPublicEnum.SAP.getCode(), IsPublicEnum.WGO.getCode(),IsPublicEnum.BMS.getCode())
                .sort("create_time","asc")
                .pageSize(50);

        ConditionQueryRequest request = builder.build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(ticketEntityClass(), request);

        if(either.isLeft()){
            return new ArrayList<>();
        }

        return BeanUtils.convertObject(either.get()._2, TicketEntity.class);
    }

    @Override
    public List<TicketEntity> selectCheckFailedTicket(Long lastId, Integer pageSize, Long startTime) {
        // id > lastId lets a caller page through failed checks by passing the last id it received,
        // starting from startTime.
        RequestBuilder requestBuilder = new RequestBuilder()
                .field("is_public", ConditionOp.in, IsPublicEnum.SAP.getCode(),IsPublicEnum.WGO.getCode(),IsPublicEnum.BMS.getCode())
                .field("check_status",ConditionOp.eq,CheckStatusEnum.FAILED.getCode())
                .field("create_time",ConditionOp.ge, startTime)
                .field("id", ConditionOp.gt, lastId)
                .pageSize(pageSize)
                .sort("create_time","asc");

        ConditionQueryRequest request = requestBuilder
                .pageSize(pageSize)
                .build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(ticketEntityClass(), request);
        if(either.isLeft()){
            return Collections.emptyList();
        }

        return BeanUtils.convertObject(either.get()._2, TicketEntity.class);
    }

    @Override
    public List<TicketEntity> selectNeedArchiveElectricTicket(Long lastId, Integer pageSize, Long startTime, Long endTime) {
        // Successfully checked tickets of the four listed invoice types with no exception or
        // warning, created within startTime and endTime inclusive, paged by id > lastId.
        RequestBuilder requestBuilder = new RequestBuilder()
                .field("is_public", ConditionOp.in, new ArrayList<Integer>(
                        Arrays.asList(IsPublicEnum.PERSONAL_COllECT.getCode(),IsPublicEnum.SAP.getCode(),
                        IsPublicEnum.COOPERATE_ETICKET.getCode(),IsPublicEnum.WGO.getCode(),IsPublicEnum.BMS.getCode())))
                .field("ticket_type", ConditionOp.in,
                        new ArrayList<String>(
                                Arrays.asList(
                                        InvoiceTypeEnum.QC_INVOICE.getCode(),
                                        InvoiceTypeEnum.QS_INVOICE.getCode(),
                                        InvoiceTypeEnum.CE_INVOICE.getCode(),
                                        InvoiceTypeEnum.SE_INVOICE.getCode()))
                )
                .field("check_status",ConditionOp.eq,CheckStatusEnum.SUCCESS.getCode())
                .field("exception_status",ConditionOp.eq,YesOrNoEnum.NO.getCode())
                .field("warning_status",ConditionOp.eq,YesOrNoEnum.NO.getCode())
                .field("create_time",ConditionOp.ge, startTime)
                .field("create_time",ConditionOp.le, endTime)
                .field("id",ConditionOp.gt, lastId)
                .pageSize(pageSize)
                .sort("create_time","asc");

        ConditionQueryRequest request = requestBuilder
                .pageSize(pageSize)
                .build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(ticketEntityClass(), request);
        if(either.isLeft()){
            return Collections.emptyList();
        }

        return BeanUtils.convertObject(either.get()._2, TicketEntity.class);
    }

    @Override
    public Integer countScanCheckTicket(Long tenantId, Integer... ticketCheckStatus) {
        // Counts tickets with handle_status 0 that are scan-collected and of the four listed
        // types, and whose ticket_check_status is one of the varargs values.
        final RequestBuilder queryRequest =
                new RequestBuilder().field("handle_status",ConditionOp.eq, 0)
                        .field("is_public", ConditionOp.eq, IsPublicEnum.SCAN_COLLECT.getCode())
                        .field("ticket_check_status", ConditionOp.in, ticketCheckStatus)
                        .field("tenant_id", ConditionOp.eq, tenantId)
                        .field("ticket_code", ConditionOp.in, "ticketInvoice", "ticketForm", "ticketOther", "ticketVehicle");
        return entityService.count(ticketEntityClass(), queryRequest.build());
    }
}
