/*
 * Reads, counts, updates and deletes bill records through an entity service, where every call
 * returns a vavr Either whose left side marks failure and whose right side holds the result.
 * Queries are built with RequestBuilder, usually filtered by tenant and bill code and capped at
 * 10000 rows. Rows come back as maps and are often converted to BaseBillEntity. Status changes
 * build one JSONObject of fields and apply it to each matching id in turn, adding up the returned
 * counts. Prepayment submission also publishes a RabbitMQ message per eligible bill, and page item
 * lists are cached in Redis.
 */
package com.calnelor.elephant.wilmar.image.core.domain.bill.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.calnelor.elephant.basecommon.baseconst.Constants;
import com.calnelor.elephant.basecommon.enums.bill.BillCheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.PrepaymentStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.VerifyStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.openapi.entity.OpenapiImageEntity;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseEntity;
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
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class BaseBillServiceImpl implements BaseBillService {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Main gateway for entity class lookup and for the create, find, count, update and delete
     * calls used throughout.
     */
    @Autowired
    private EntityServiceWrapper entityService;

    /**
     * Used only for the parent-child lookup in selectByParentId and the page item lookup in
     * getUltPageBoItemList.
     */
    @Autowired
    private EntityServiceExWrapper entityServiceEx;

    /**
     * Publishes the sync messages sent by prePaymentCommit.
     */
    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    /**
     * Holds the serialized page item lists cached by getUltPageBoItemList.
     */
    @Autowired
    private RedisUtils redisUtils;

    /**
     * Resolves the "baseBill" entity class on every call; Optional.get throws
     * NoSuchElementException if the code is not found, so a missing class surfaces as an exception
     * rather than a Left.
     */
    private IEntityClass getBillEntityClass() {
        Optional<IEntityClass> optionalEntityClass = entityService.loadByCode("baseBill");
        return optionalEntityClass.get();
    }

    /**
     * Same lookup for an arbitrary code, such as a bill type, "billException" or "billWarning"; an
     * unknown code throws in the same way.
     */
    private IEntityClass getBillEntityClass(String code) {
        Optional<IEntityClass> optionalEntityClass = entityService.loadByCode(code);
        return optionalEntityClass.get();
    }

    /**
     * 根据 billCode 获取 bill
     *
     * @param tenantId     租户id
     * @param billCode     billCode
     * @param billTypeCode bill对象code
     * @return List
     */
    @Override
    public List<Map<String, Object>> selectBillByBillCode(Long tenantId, String billCode, String billTypeCode) {
        // The bill type code selects which entity class is queried, so the same bill code can be
        // looked up in a sub-type class rather than baseBill.
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode).pageSize(10000).build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(getBillEntityClass(billTypeCode), conditionQueryRequest);
        // A failed query is reported as an empty list, so callers cannot tell failure apart from
        // no match.
        if (either.isLeft()) {
            return Lists.newArrayList();
        }

        return either.get()._2;
    }

    /**
     * 根据scan_user_id获取相应的票据信息(非处理异常票)
     *
     * @param tenantId      租户id
     * @param createUserIds 扫描人id
     * @param entityCode    bill对象code
     * @return Integer
     */
    @Override
    public Integer countBillByTenantIdAndScanUserId(long tenantId, List<Long> createUserIds, String entityCode, Integer isPrePayment) {
        // The scan user filter takes a list, so one count covers several scanners at once.
        RequestBuilder requestBuilder = new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId)
                .field("scan_user_id", ConditionOp.in, createUserIds);
        // Without a bill type code the count spans all bill types in the baseBill class.
        if (ValidatorUtil.isNotEmpty(entityCode)) {
            requestBuilder.field("bill_type_code", ConditionOp.eq, entityCode);
        }
        // Adds the status filter last; the count is always run against baseBill whatever
        // entityCode says.
        setBillStatusForCount(requestBuilder, isPrePayment);

        ConditionQueryRequest conditionQueryRequest = requestBuilder.build();
        return entityService.count(getBillEntityClass(), conditionQueryRequest);
    }

    /**
     * Chooses the to-be-submitted filter for the kind of work being counted: NUMBER_ONE counts
     * prepayment bills awaiting submission that already have an image (image_id > 0), NUMBER_TWO
     * counts bills awaiting check submission, and any other value, null included, counts bills
     * whose data status is awaiting submission.
     */
    private void setBillStatusForCount(RequestBuilder requestBuilder, Integer type) {
        if (Constants.NUMBER_ONE.equals(type)) {
            requestBuilder.field("is_prepayment", ConditionOp.eq, type)
                    .field("prepayment_status", ConditionOp.eq, PrepaymentStatusEnum.TO_BE_SUBMIT.getCode())
                    .field("image_id", ConditionOp.gt, 0);
        } else if (Constants.NUMBER_TWO.equals(type)) {
            requestBuilder.field("bill_check_status", ConditionOp.eq, BillCheckStatusEnum.TO_BE_SUBMIT.getCode());
        } else {
            requestBuilder.field("bill_data_status", ConditionOp.eq, BillDataStatusEnum.TO_BE_SUBMIT.getCode());
        }
    }

    /**
     * 根据scan_user_id获取相应的异常票据信息
     *
     * @param tenantId
     * @param createUserIds
     * @param entityCode
     * @return
     */
    @Override
    public Integer countExceptionBillByTenantIdAndScanUserId(long tenantId, List<Long> createUserIds, String entityCode, Integer isPrePayment) {
        // Same query as countBillByTenantIdAndScanUserId with the extra rule exception_count > 0,
        // so the result is a subset of that count under the same status filter.
        RequestBuilder requestBuilder = new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId)
                .field("scan_user_id", ConditionOp.in, createUserIds)
                .field("exception_count", ConditionOp.gt, 0);
        if (ValidatorUtil.isNotEmpty(entityCode)) {
            requestBuilder.field("bill_type_code", ConditionOp.eq, entityCode);
        }
        setBillStatusForCount(requestBuilder, isPrePayment);
        ConditionQueryRequest conditionQueryRequest = requestBuilder.build();
        return entityService.count(getBillEntityClass(), conditionQueryRequest);
    }

    /**
     * 根据scan_user_id获取相应的警示数据
     *
     * @param tenantId
     * @param createUserIds
     * @param entityCode
     * @return
     */
    @Override
    public Integer countWarningBillByTenantIdAndScanUserId(long tenantId, List<Long> createUserIds, String entityCode, Integer isPrePayment) {
        // Like the exception count but requires warning_count > 0; a bill with both exceptions and
        // warnings is counted by both methods.
        RequestBuilder requestBuilder = new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId)
                .field("scan_user_id", ConditionOp.in, createUserIds)
                .field("warning_count", ConditionOp.gt, 0);
        if (ValidatorUtil.isNotEmpty(entityCode)) {
            requestBuilder.field("bill_type_code", ConditionOp.eq, entityCode);
        }
        setBillStatusForCount(requestBuilder, isPrePayment);
        ConditionQueryRequest conditionQueryRequest = requestBuilder.build();
        return entityService.count(getBillEntityClass(), conditionQueryRequest);
    }

    /**
     * 插入发票数据（返回主键id）
     *
     * @param billTypeCode bill对象code
     * @param jsonObject   插入的信息
     * @return
     */
    @Override
    public Long insertBillData(String billTypeCode, JSONObject jsonObject) {
        // Any code other than "baseBill" creates the row in that type's own entity class;
        // "baseBill" goes through the default lookup, which resolves the same class.
        if (!"baseBill".equals(billTypeCode)) {
            Either<String, Long> entities = entityService.create(getBillEntityClass(billTypeCode), jsonObject);

            // Failure returns 0L instead of an id, so callers should treat 0 as "not created".
            if (entities.isLeft()) {
                return 0L;
            }

            return entities.get();
        }

        Either<String, Long> either = entityService.create(getBillEntityClass(), jsonObject);

        if (either.isLeft()) {
            return 0L;
        }

        return either.get();

    }

    /**
     * 根据id修改数据
     *
     * @param billTypeCode 业务对象bill的code
     * @param billDataId   数据id
     * @param jsonObject   更新的字段和值
     * @return Integer
     */
    @Override
    public Integer updateBillData(String billTypeCode, Long billDataId, JSONObject jsonObject) {
        // Returns the count reported by the service, or 0 when the update failed.
        Either<String, Integer> either = entityService.updateById(getBillEntityClass(billTypeCode), billDataId, jsonObject);

        if (either.isRight()) {
            return either.get();
        }
        return 0;
    }

    /**
     * 根据billCode 修改核验状态信息
     *
     * @param tenantId     租户id
     * @param billCodes    billCode
     * @param verifyStatus 核验状态
     * @param type         异常/挂起/不合格类型
     * @param reason       原因
     * @return boolean
     */
    @Override
    public boolean updateVerifyStatus(Long tenantId, List<String> billCodes, Integer verifyStatus, Integer type, String reason) {
        JSONObject update = new JSONObject();

        // Only three verify states add extra fields: unqualified stores the type and reason as the
        // unqualified cause, pending-hang stores them as the hang cause, and qualified marks the
        // data as submitted with a timestamp; other states ignore type and reason.
        switch (VerifyStatusEnum.fromCode(verifyStatus)) {
            case VERIFY_UN_QUALIFY:
                update.put("unquality_type", type);
                update.put("unquality_reason", reason);
                break;
            case PENDING_HANG:
                update.put("verify_hang_type", type);
                update.put("verify_hang_reason", reason);
                break;
            case VERIFY_QUALIFY:
                update.put("bill_data_status", BillDataStatusEnum.BEEN_SUBMITTED.getCode());
                update.put("bill_data_time", System.currentTimeMillis());
                break;
            default:
                break;
        }

        // Status and time are written for every verify state, whichever branch ran above.
        update.put("verify_status", verifyStatus);
        update.put("verify_time", System.currentTimeMillis());

        // Bill codes are turned into ids first because updates go by id; codes with no match add
        // no ids.
        List<Long> billDataIds = selectBillIdByBillCode(tenantId, billCodes);

        // The same update object is applied to each id, and the per-id results are not inspected,
        // so true is returned whatever the individual outcomes were.
        billDataIds.stream().forEach(id -> {
            entityService.updateById(getBillEntityClass(), id, update);
        });

        return true;
    }

    /**
     * 发票数据提交（把数据状态改为已锁定）
     *
     * @param billDataIds 主键id数组
     * @return
     */
    @Override
    public int billDataCommit(List<Long> billDataIds) {
        // An empty id list returns 0 before any update is built or sent.
        if (ValidatorUtil.isEmpty(billDataIds)) {
            return 0;
        }

        int updateCount = 0;

        JSONObject update = new JSONObject();

        // One timestamp is taken before the loop so every bill in the batch records the same lock
        // time.
        long currentTime = System.currentTimeMillis();

        update.put("bill_data_status", BillDataStatusEnum.BENN_LOCKED.getCode());
        update.put("bill_data_time", currentTime);

        // Each id is updated on its own and the counts are added; for three ids that each report
        // 1, the result is 3.
        for (Long id : billDataIds) {
            Either<String, Integer> either = entityService.updateById(getBillEntityClass(), id, update);
            updateCount += either.right().get();
        }

        return updateCount;
    }

    /**
     * 挂起数据
     *
     * @param tenantId   租户id
     * @param billCodes  billCode
     * @param hangType   挂起类型
     * @param hangReason 挂起原因
     * @return int
     */
    @Override
    public int hangBill(Long tenantId, List<String> billCodes, Integer hangType, String hangReason) {
        int updateCount = 0;

        // Whole entities are loaded and reduced to their ids; codes not found in this tenant are
        // simply skipped.
        List<BaseBillEntity> list = selectBillDataByBillCodes(tenantId, billCodes);
        List<Long> billDataIds = list.stream().map(BaseEntity::getId).collect(Collectors.toList());

        JSONObject update = new JSONObject();

        // One time value shared by every bill hung in this call.
        long currentTime = System.currentTimeMillis();

        update.put("bill_data_status", BillDataStatusEnum.PENDING_HANG.getCode());
        update.put("bill_data_time", currentTime);
        update.put("hang_type", hangType);
        // An empty reason leaves hang_reason out of the update instead of writing an empty value.
        if (ValidatorUtil.isNotEmpty(hangReason)) {
            update.put("hang_reason", hangReason);
        }

        for (Long id : billDataIds) {
            Either<String, Integer> either = entityService.updateById(getBillEntityClass(), id, update);
            updateCount += either.right().get();
        }

        return updateCount;
    }

    /**
     * 已退回
     *
     * @param tenantId   租户id
     * @param billCodes  billCode
     * @param backType   退回类型
     * @param backReason 退回原因
     * @param backRemark 退回详情
     * @param userName   用户名
     * @return
     */
    @Override
    public int backBillInfo(Long tenantId, List<String> billCodes, Integer backType, Integer backReason, String backRemark, String userName) {
        // The ids are resolved before the guard below, so the lookup runs even when the code list
        // is empty.
        List<Long> billDataIds = selectBillIdByBillCode(tenantId, billCodes);

        // With no bill codes the method writes nothing and returns 0.
        if (ValidatorUtil.isNotEmpty(billCodes)) {
            int updateCount = 0;

            JSONObject update = new JSONObject();

            // Returning a bill moves both the data status and the check status to returned, so it
            // no longer matches the to-be-submitted filters used by the count methods.
            update.put("bill_data_status", BillDataStatusEnum.BEEN_RETURNED.getCode());
            update.put("bill_check_status", BillCheckStatusEnum.BEEN_RETURNED.getCode());

            update.put("bill_data_time", System.currentTimeMillis());
            update.put("bill_check_time", System.currentTimeMillis());

            update.put("back_type", backType);
            update.put("back_reason", backReason);
            update.put("back_user", userName);
            // As in hangBill, an empty remark is left out of the update.
            if (ValidatorUtil.isNotEmpty(backRemark)) {
                update.put("back_remark", backRemark);
            }

            for (Long id : billDataIds) {
                Either<String, Integer> either = entityService.updateById(getBillEntityClass(), id, update);
                updateCount += either.right().get();
            }
            return updateCount;
        }
        return 0;
    }

    /**
     * 批量删除
     *
     * @param billCodes billCode 数组
     * @return
     */
    @Override
    public int deleteListBillData(Long tenantId, List<String> billCodes) {
        // An AtomicInteger is used because the count is added to inside the forEach lambda, where
        // a plain local int cannot be reassigned.
        AtomicInteger deleteCount = new AtomicInteger();

        // This query uses the same 10000-row page size as the other bill code lookups.
        ConditionQueryRequest request = new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.in, billCodes).pageSize(10000).build();

        // On a failed lookup nothing is deleted and 0 is returned.
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(getBillEntityClass(), request);
        if (either.isLeft()) {
            return deleteCount.get();
        }

        List<Map<String, Object>> bills = either.get()._2;

        bills.forEach(bill -> {
            // The id is read through String.valueOf so it parses whether the map holds a Long, an
            // Integer or a string.
            Long id = Long.parseLong(String.valueOf(bill.get("id")));
            logger.debug("billId:{},exceptionId:{},warningId:{}", id, bill.get("ticketException.id"), bill.get("ticketWarning.id"));
            // A linked billException row is deleted only when its id field holds a number; its
            // result is not counted.
            if (ValidatorUtil.isNumber(bill.get("billException.id"))) {
                Long exceptionId = Long.parseLong(String.valueOf(bill.get("billException.id")));
                entityService.deleteOne(getBillEntityClass("billException"), exceptionId);
            }
            // The linked billWarning row is handled the same way, before the bill itself.
            if (ValidatorUtil.isNumber(bill.get("billWarning.id"))) {
                Long warningId = Long.parseLong(String.valueOf(bill.get("billWarning.id")));
                entityService.deleteOne(getBillEntityClass("billWarning"), warningId);
            }
            // Only successful bill deletions add to the count; a failed one is skipped, so
            // deleting two bills where one fails returns 1.
            Either<String, Integer> deleteEither = entityService.deleteOne(getBillEntityClass(), id);
            if (deleteEither.isRight()) {
                deleteCount.addAndGet(deleteEither.right().get());
            }
        });

        return deleteCount.get();
    }


    /**
     * 根据图片id获取bill数据
     *
     * @param imageId 图片id
     * @return bill对象
     */
    @Override
    public BaseBillEntity selectBillDataByImageId(Long imageId) {
        // Null and 0 both mean "no image" and return null without querying.
        if (imageId == null || imageId == 0) {
            return null;
        }

        // The lookup has no tenant filter and no page size, and only the first match is returned.
        ConditionQueryRequest request = new RequestBuilder().field("image_id", ConditionOp.eq, imageId).build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(getBillEntityClass(), request);
        if (tuple2Either.isLeft()) {
            return null;
        }

        // The raw maps are converted so that the first match can be returned as a BaseBillEntity.
        List<BaseBillEntity> list = BeanUtils.convertObject(tuple2Either.get()._2, BaseBillEntity.class);

        return ValidatorUtil.isNotEmpty(list) ? list.get(0) : null;
    }

    /**
     * 根据billCode 获取bill对象
     *
     * @param tenantId  租户id
     * @param billCodes billCode数据
     */
    @Override
    public List<BaseBillEntity> selectBillDataByBillCodes(Long tenantId, List<String> billCodes) {
        // Uses the same 10000-row cap as the other bill code lookups; an empty list stands for
        // both no match and failure.
        ConditionQueryRequest request = new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.in, billCodes).pageSize(10000).build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(getBillEntityClass(), request);

        if (either.isLeft()) {
            return Lists.newArrayList();
        }

        return BeanUtils.convertObject(either.get()._2, BaseBillEntity.class);
    }

    /**
     * 只修改对象中值不为null的属性数据
     *
     * @param billId
     * @param jsonObject
     * @return
     */
    @Override
    public int updateByBillIdSelective(Long billId, JSONObject jsonObject) {
        // Passes the JSON straight to updateById and returns 0 when the update fails.
        Either<String, Integer> integerEither = entityService.updateById(getBillEntityClass(), billId, jsonObject);

        if (integerEither.isLeft()) {
            return 0;
        }
        return integerEither.get();
    }

    /**
     * 获取对应主对象中，id的对象的值
     *
     * @param billTypeCode 对象code
     * @param billId       主对象id
     * @return
     */
    @Override
    public Map<String, Object> selectByParentId(String billTypeCode, Long billId) {
        // For "baseBill" the id is the row's own id, so it is read directly.
        if ("baseBill".equals(billTypeCode)) {
            Either<String, Map<String, Object>> either = entityService.findOne(getBillEntityClass(), billId);
            if (either.isLeft()) {
                return null;
            }

            return either.get();
        }

        // For any other type, the id is treated as the baseBill parent and the matching child row
        // of that type is fetched through the parent-child lookup.
        IEntityClass entityClass = getBillEntityClass(billTypeCode);

        Either<String, Map<String, Object>> mapEither = entityServiceEx.findOneByParentId(getBillEntityClass(), entityClass, billId);
        if (mapEither.isLeft()) {
            return null;
        }
        return mapEither.get();
    }


    /**
     * 根据billCode获取BaseBill 的数据
     *
     * @param tenantId 租户id
     * @param billCode billCode
     * @return
     */
    @Override
    public BaseBillEntity selectBaseBillByCode(Long tenantId, String billCode) {
        // pageSize(1) asks only for the first match, since one bill per code is expected.
        ConditionQueryRequest request = new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode).pageSize(1).build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(getBillEntityClass(), request);
        // Both a failed query and an empty result give null.
        if (tuple2Either.isLeft() || ValidatorUtil.isEmpty(tuple2Either.get()._2)) {
            return null;
        }

        return BeanUtils.convertObject(tuple2Either.get()._2.get(0), BaseBillEntity.class);
    }

    /**
     * 查询票据图片数
     *
     * @param tenantId
     * @param userIds
     * @param entityCode
     * @param isPrePayment
     * @return
     */
    @Override
    public Integer selectTicketImageCount(Long tenantId, List<Long> userIds, String entityCode, Integer isPrePayment) {
        // The filters match countBillByTenantIdAndScanUserId, so total is the number of bills
        // whose images are summed.
        RequestBuilder request = new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId)
                .field("scan_user_id", ConditionOp.in, userIds);
        if (ValidatorUtil.isNotEmpty(entityCode)) {
            request.field("bill_type_code", ConditionOp.eq, entityCode);
        }
        setBillStatusForCount(request, isPrePayment);
        // The count is taken before any paging is set on the builder, which is then reused for
        // each page query.
        Integer total = entityService.count(getBillEntityClass(), request.build());
        Integer imageCount = 0;
        Integer pageNo = 1;
        // Pages of 300: for a total of 650 the loop runs with total at 650, 350 and 50, fetching
        // pages 1, 2 and 3.
        Integer pageSize = 300;

        while (total > 0) {
            request.pageNo(pageNo).pageSize(pageSize);
            Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(getBillEntityClass("baseBill"), request.build());
            // A failure on any page discards what has been summed so far and returns 0.
            if (tuple2Either.isLeft()) {
                return 0;
            }
            List<BaseBillEntity> billEntityList = BeanUtils.convertObject(tuple2Either.get()._2, BaseBillEntity.class);
            // Bills with a null image count add nothing to the sum.
            imageCount = imageCount + billEntityList.stream().filter(entity -> null != entity.getImageCount())
                    .mapToInt(BaseBillEntity::getImageCount).sum();
            // The page number starts at 1 and is advanced by one per pass, so each page of rows
            // is summed once.
            pageNo += 1;
            // Lowering total by one page per pass ends the loop once every counted row has been
            // covered.
            total -= pageSize;
        }
        return imageCount;
    }

    /**
     * 根据billCode查出所有status状态的数据
     *
     * @param tenantId     tenantId
     * @param billCode     billCode
     * @param billTypeCode billTypeCode
     * @param status       状态
     * @return 数据
     */
    @Override
    public List<Map<String, Object>> selectByStatus(Long tenantId, String billCode, String billTypeCode, Integer status) {
        // Filters on the data status alone; the check status and prepayment status play no part.
        ConditionQueryRequest request = new RequestBuilder().field("bill_code", ConditionOp.eq, billCode)
                .field("tenant_id", ConditionOp.eq, tenantId).field("bill_data_status", ConditionOp.eq, status).pageSize(10000).build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(getBillEntityClass(billTypeCode), request);
        if (tuple2Either.isLeft()) {
            return Lists.newArrayList();
        }

        return tuple2Either.get()._2;
    }

    /**
     * 根据 billCode 获取 id
     *
     * @param tenantId
     * @param billCodes billCodes
     * @return ID
     */
    @Override
    public List<Long> selectBillIdByBillCode(Long tenantId, List<String> billCodes) {
        // Shared id resolver for updateVerifyStatus, backBillInfo and deletePrePaymentBill; both a
        // failed query and no matches give an empty list.
        ConditionQueryRequest request = new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.in, billCodes).pageSize(10000).build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(getBillEntityClass(), request);
        if (either.isLeft() || ValidatorUtil.isEmpty(either.get()._2)) {
            return Lists.newArrayList();
        }
        // Rows are converted to entities only to read their ids.
        List<BaseBillEntity> billEntityList = BeanUtils.convertObject(either.get()._2, BaseBillEntity.class);
        return billEntityList.stream().map(BaseEntity::getId).collect(Collectors.toList());
    }

    @Override
    public BaseBillEntity selectBillDataByBillId(Long billId) {

        // Looks up a single bill by primary id with no tenant filter; null means it was not found
        // or the call failed.
        Either<String, Map<String, Object>> either = entityService.findOne(getBillEntityClass(), billId);
        if (either.isLeft()) {
            return null;
        }

        return BeanUtils.convertObject(either.get(), BaseBillEntity.class);
    }

    /**
     * 根据 billCodes 和 状态 来查出存在的 张数
     *
     * @param tenantId       租户id
     * @param billCodes      billCode
     * @param billDataStatus 状态
     * @return 存在的张数
     */
    @Override
    public Integer countBillCodeByExtStatus(Long tenantId, List<String> billCodes, List<Integer> billDataStatus) {
        // No page size is set here because only a count is requested; the bill codes and the
        // statuses are both matched with "in".
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.in, billCodes).field("bill_data_status", ConditionOp.in, billDataStatus)
                .build();
        return entityService.count(getBillEntityClass(), conditionQueryRequest);
    }

    /**
     * 预付款提交：无异常且有票的单据发送同步消息并更新预付款状态
     *
     * @param tenantId  租户id
     * @param billCodes billCode
     * @return 更新条数
     */
    @Override
    public Integer prePaymentCommit(Long tenantId, List<String> billCodes) {
        // An empty code list returns 0 without querying or sending messages.
        if (ValidatorUtil.isEmpty(billCodes)) {
            return 0;
        }
        List<BaseBillEntity> list = selectBillDataByBillCodes(tenantId, billCodes);
        List<Long> updateIds = Lists.newArrayList();
        int updateCount = 0;
        list.stream().forEach(dataEntity -> {
            // A bill is eligible only when its exception count is 0 or null, it has at least one
            // ticket, and its is-exception flag equals the NO code; for example exceptionCount
            // null, ticketCount 2 and isException NO qualifies, while ticketCount 0 does not.
            if ((Integer.valueOf(0).equals(dataEntity.getExceptionCount())
                    || null == dataEntity.getExceptionCount())
                    && null != dataEntity.getTicketCount()
                    && dataEntity.getTicketCount() > 0
                    && YesOrNoEnum.NO.getCode().equals(dataEntity.getIsException())) {
                // Eligible ids are collected for the status update after the scan, because the
                // lambda cannot update a counter directly.
                updateIds.add(dataEntity.getId());
                OpenapiImageEntity entity = new OpenapiImageEntity();
                entity.setBill(true);
                entity.setBillCode(dataEntity.getBillCode());
                entity.setStatus(1);
                entity.setTenantId(dataEntity.getTenantId());
                // The sync message for each eligible bill is sent during the scan, before any
                // prepayment status is written, so messages go out even if a later update does not
                // take effect.
                rabbitmqUtils.sendByDirectExchange("syncImageTicketQueue", entity);
            }
        });
        JSONObject update = new JSONObject();

        // One update object with a single timestamp is applied to all eligible ids.
        update.put("prepayment_status", PrepaymentStatusEnum.BEEN_SUBMITTED.getCode());
        update.put("prepayment_time", System.currentTimeMillis());
        for (Long id : updateIds) {
            Either<String, Integer> either = entityService.updateById(getBillEntityClass(), id, update);
            updateCount += either.right().get();
        }
        return updateCount;
    }

    @Override
    public Integer deletePrePaymentBill(Long tenantId, List<String> billCodes) {
        int updateCount = 0;
        // Undoes a prepayment link for each matching bill.
        List<Long> billDataIds = selectBillIdByBillCode(tenantId, billCodes);
        JSONObject update = new JSONObject();
        // Setting image_id to 0 and the status back to to-be-submitted takes the bill out of the
        // prepayment count in setBillStatusForCount, which requires image_id > 0.
        update.put("image_id", 0L);
        update.put("prepayment_status", PrepaymentStatusEnum.TO_BE_SUBMIT.getCode());
        for (Long id : billDataIds) {
            Either<String, Integer> either = entityService.updateById(getBillEntityClass(), id, update);
            updateCount += either.right().get();
        }
        return updateCount;
    }

    @Override
    public List<BaseBillEntity> selectBaseBillBySerialNumber(Long tenantId, List<String> serialNumbers) {
        // Serial numbers are matched with "in" within the tenant, up to 10000 rows; failure gives
        // an empty list.
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId).
                field("serial_number", ConditionOp.in, serialNumbers).pageSize(10000).build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(getBillEntityClass(), conditionQueryRequest);

        if (either.isLeft()) {
            return Lists.newArrayList();
        }

        return BeanUtils.convertObject(either.get()._2, BaseBillEntity.class);
    }

    /**
     * 根据id删除bill
     *
     * @param billId
     * @return
     */
    @Override
    public Integer deleteBaseBillById(Long billId) {
        // Deletes only the bill row; unlike deleteListBillData, linked exception and warning rows
        // are left alone.
        Either<String, Integer> integerEither = entityService.deleteOne(getBillEntityClass(), billId);

        if (integerEither.isLeft()) {
            return 0;
        }

        return integerEither.get();
    }

    /**
     * 查询bo信息列表（redis获取和查询接口）
     *
     * @param tenantId
     * @param tenantCode
     * @param pageCode
     * @return
     */
    @Override
    public List<UltPageBoItem> getUltPageBoItemList(Long tenantId, String tenantCode, String pageCode) {
        // A missing or empty page code falls back to "scan", and that choice is part of the cache
        // key.
        String tempCode = "scan";
        if (!StringHelp.safeIsEmpty(pageCode)) {
            tempCode = pageCode;
        }
        // The key combines tenant id, tenant code and page code, so each tenant and page has its
        // own cached entry; for tenant 7, code "t1" and no page code it becomes
        // ULT_PAGE_ITEM_LIST_7_t1_scan.
        String key = "ULT_PAGE_ITEM_LIST_" + tenantId + "_" + tenantCode + "_" + tempCode;
        if (redisUtils.hasKey(key)) {
            // On a cache hit the stored JSON string is parsed back into items without calling the
            // entity service.
            return JSONArray.parseArray(redisUtils.get(key).toString(), UltPageBoItem.class);
        }

        List<UltPageBoItem> ultPageBoItems = entityServiceEx.findPageBos(tempCode, tenantCode);

        // An empty lookup result is not cached, so the next call queries again.
        if (CollectionUtils.isEmpty(ultPageBoItems)) {
            return Collections.emptyList();
        }

        // Stored as a JSON string with an expiry of 300 in RedisUtils' time unit; until it
        // expires, changes to the page items are not seen.
        redisUtils.set(key, JSONObject.toJSONString(ultPageBoItems), 300L);

        return ultPageBoItems;
    }

    /**
     * 根据日期获取bill数据
     *
     * @param date
     * @return
     */
    @Override
    public List<BaseBillEntity> selectScanDataByDate(String date) {
        // Covers one calendar day by bounding scan_create_time from 00:00:00 to 23:59:59 of the
        // given date string.
        RequestBuilder builder = new RequestBuilder()
                .field("scan_create_time", ConditionOp.ge, DateHelp.getStringToDate(date + " 00:00:00"))
                .field("scan_create_time", ConditionOp.le, DateHelp.getStringToDate(date + " 23:59:59"));
        int pageNo = 1;
        int pageSize = 500;
        // The starting total of 500 only makes the first pass run; after each successful page it
        // is replaced by the total reported by the query.
        int total = pageNo * pageSize;
        List<BaseBillEntity> result = new ArrayList<>();
        // For a reported total of 1200, pages 1 to 3 are fetched, starting at rows 0, 500 and
        // 1000, and the loop stops when page 4 would start at 1500.
        while ((pageNo - 1) * pageSize < total) {
            ConditionQueryRequest request = builder
                    .pageNo(pageNo++)
                    .pageSize(pageSize)
                    .build();
            Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(getBillEntityClass(), request);
            // A failed page adds nothing and leaves total as it was; the loop still moves on,
            // because pageNo has already been incremented.
            if (either.isLeft()) {
                continue;
            }
            total = either.get()._1;
            result.addAll(BeanUtils.convertObject(either.get()._2, BaseBillEntity.class));

        }

        return result;
    }

    /**
     * 发票列表
     *
     * @param tenantId
     * @param pageNo
     * @param pageSize
     * @return
     */
    @Override
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> getBaseBillList(Long tenantId, Integer pageNo, Integer pageSize) {
        // Lists the tenant's bills, leaving out those that are cancelled or submitted, one page at
        // a time as the caller asks.
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_data_status", ConditionOp.ni, Arrays.asList(BillDataStatusEnum.BEEN_CANCELLED.getCode(), BillDataStatusEnum.BEEN_SUBMITTED.getCode()))
                .pageNo(pageNo)
                .pageSize(pageSize)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(getBillEntityClass(), conditionQueryRequest);
        // Failure is returned as null rather than as the Left, so callers must check for null.
        if (either.isLeft()) {
            return null;
        }
        return either;
    }

    /**
     * 根据参数查询
     *
     * @param builder
     * @return
     */
    @Override
    public Tuple2<Integer, List<Map<String, Object>>> selectByRequestBuilder(RequestBuilder builder) {
        // Runs whatever conditions the caller put on the builder against baseBill; null means the
        // query failed.
        ConditionQueryRequest request = builder.build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(getBillEntityClass(), request);
        if (either.isLeft()) {
            return null;
        }
        return either.get();
    }

    /**
     * 需要被自动提交的票据
     *
     * @param batchNo 批次号
     * @param userId  扫描人ID
     * @return
     */
    @Override
    public List<BaseBillEntity> selectNeedAutoCommitBill(Long batchNo, Long userId) {
        // No tenant filter and no page size: bills are matched by batch, scanner and the
        // auto-submit status alone.
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder().field("batch_no", ConditionOp.eq, batchNo)
                .field("scan_user_id", ConditionOp.eq, userId)
                .field("bill_data_status", ConditionOp.eq, BillDataStatusEnum.TO_BE_AUTO_SUBMIT.getCode())
                .build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService
                .findByCondition(getBillEntityClass(), conditionQueryRequest);

        if (either.isLeft()) {
            return Lists.newArrayList();
        }

        return BeanUtils.convertObject(either.get()._2, BaseBillEntity.class);
    }
}
