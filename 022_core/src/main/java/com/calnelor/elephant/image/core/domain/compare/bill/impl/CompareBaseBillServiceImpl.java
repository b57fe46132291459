/*
 * Reads, counts and updates bill records of a tenant through the entity service, most calls first
 * resolving an entity class by code: the fixed base-bill code for most methods, or a caller-given
 * bill type code for the type-specific ones. Queries are built as field conditions with
 * RequestBuilder, and storage results come back as an Either whose left side means failure,
 * usually mapped to an empty list, null or 0. Most status changes (verify, hang, return, delete,
 * pre-payment reset) first turn tenant and bill codes into record ids, then update each id one by
 * one with one shared JSON patch. Page-object lists are cached in Redis with an expiry.
 */
package com.calnelor.elephant.image.core.domain.compare.bill.impl;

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
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.config.queue.MQUtils;
import com.calnelor.elephant.image.core.business.consts.RedisKey;
import com.calnelor.elephant.image.core.domain.compare.bill.CompareBaseBillService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.BaseEntity;
import com.calnelor.elephant.image.core.util.EntityServiceExWrapper;
import com.calnelor.elephant.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.UltPageBoItem;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class CompareBaseBillServiceImpl implements CompareBaseBillService {

    /**
     * Handles every entity lookup, query, count, create, update and delete in this class.
     */
    @Autowired
    private EntityServiceWrapper entityService;

    /**
     * Used only to load page-object items on a Redis miss in getUltPageBoItemList.
     */
    @Autowired
    private EntityServiceExWrapper entityServiceEx;

    @Autowired
    private MQUtils rabbitmqUtils;

    /**
     * Holds page-object lists as JSON strings under keys built by RedisKey.getUltPageKey.
     */
    @Autowired
    private RedisUtils redisUtils;

    /**
     * Resolves the base-bill entity class; Optional.get() throws NoSuchElementException when the
     * code is not loaded, so callers never get a null class.
     */
    private IEntityClass getBillEntityClass() {
        Optional<IEntityClass> optionalEntityClass = entityService
                .loadByCode(EntityMeta.CompareBaseBill.code());
        return optionalEntityClass.get();
    }

    /**
     * Same lookup for any bill type code; an unknown code makes get() throw rather than return
     * null.
     */
    private IEntityClass getBillEntityClass(String code) {
        Optional<IEntityClass> optionalEntityClass = entityService.loadByCode(code);
        return optionalEntityClass.get();
    }

    @Override
    public List<Map<String, Object>> selectBillByBillCode(Long tenantId, String billCode, String billTypeCode) {

        // Returns raw field maps of the records with this bill code in the tenant, taken from the
        // given bill type's entity and capped at 10000 rows; a failed query yields an empty list,
        // never null.
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .pageSize(10000)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService
                .findByCondition(getBillEntityClass(billTypeCode), conditionQueryRequest);

        if (either.isLeft()) {
            return Lists.newArrayList();
        }

        return either.get()._2;
    }

    /**
     * 条件计算
     *
     * @param tenantId 租户id
     * @param createUserIds 创建人id集合
     * @param entityCode 工单组名
     * @param isPrePayment 业务模式
     * @return 数量
     */
    @Override
    public Integer countBillByTenantIdAndScanUserId(long tenantId, List<Long> createUserIds, String entityCode, Integer isPrePayment) {
        // Counts base bills scanned by any of the given users; the bill type filter is added only
        // when entityCode is not empty, then setBillStatusForCount narrows by the status that fits
        // the business mode.
        RequestBuilder requestBuilder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("scan_user_id", ConditionOp.in, createUserIds);
        if (ValidatorUtil.isNotEmpty(entityCode)) {
            requestBuilder.field("bill_type_code", ConditionOp.eq, entityCode);
        }
        setBillStatusForCount(requestBuilder, isPrePayment);
        ConditionQueryRequest conditionQueryRequest = requestBuilder.build();
        return entityService.count(getBillEntityClass(), conditionQueryRequest);
    }

    // 按业务模式追加待提交状态条件
    private void setBillStatusForCount(RequestBuilder requestBuilder, Integer type) {
        // The Constants.NUMBER_ONE mode counts pre-payment bills still to be submitted that
        // already carry an image, that is image_id above 0.
        if (Constants.NUMBER_ONE.equals(type)) {
            requestBuilder.field("is_prepayment", ConditionOp.eq, type)
                    .field("prepayment_status", ConditionOp.eq, PrepaymentStatusEnum.TO_BE_SUBMIT.getCode())
                    .field("image_id", ConditionOp.gt, 0);
        } else if (Constants.NUMBER_TWO.equals(type)) {
            // The Constants.NUMBER_TWO mode filters on the check status being to-be-submitted
            // instead of the data status.
            requestBuilder.field("bill_check_status", ConditionOp.eq, BillCheckStatusEnum.TO_BE_SUBMIT.getCode());
        } else if (Integer.valueOf(3).equals(type)) {
            // Mode 3 matches the default data-status filter but also requires an attached image.
            requestBuilder.field("image_id", ConditionOp.gt, 0).
                    field("bill_data_status", ConditionOp.eq, BillDataStatusEnum.TO_BE_SUBMIT.getCode());
        } else {
            // Any other value, null included, falls back to the data status being to-be-submitted;
            // calling equals on the constant side keeps a null type from throwing.
            requestBuilder.field("bill_data_status", ConditionOp.eq, BillDataStatusEnum.TO_BE_SUBMIT.getCode());
        }
    }

    @Override
    public Integer countExceptionBillByTenantIdAndScanUserId(long tenantId, List<Long> createUserIds, String entityCode, Integer isPrePayment) {
        // Same filters as the plain count plus exception_count above 0, so only bills with at
        // least one exception are counted.
        RequestBuilder requestBuilder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("scan_user_id", ConditionOp.in, createUserIds)
                .field("exception_count", ConditionOp.gt, 0);
        if (ValidatorUtil.isNotEmpty(entityCode)) {
            requestBuilder.field("bill_type_code", ConditionOp.eq, entityCode);
        }
        setBillStatusForCount(requestBuilder, isPrePayment);

        ConditionQueryRequest conditionQueryRequest = requestBuilder.build();
        return entityService.count(getBillEntityClass(), conditionQueryRequest);
    }

    @Override
    public Integer countWarningBillByTenantIdAndScanUserId(long tenantId, List<Long> createUserIds, String entityCode, Integer isPrePayment) {
        // Same filters as the plain count plus warning_count above 0, so only bills with at least
        // one warning are counted.
        RequestBuilder requestBuilder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("scan_user_id", ConditionOp.in, createUserIds)
                .field("warning_count", ConditionOp.gt, 0);
        if (ValidatorUtil.isNotEmpty(entityCode)) {
            requestBuilder.field("bill_type_code", ConditionOp.eq, entityCode);
        }
        setBillStatusForCount(requestBuilder, isPrePayment);
        ConditionQueryRequest conditionQueryRequest = requestBuilder.build();
        return entityService.count(getBillEntityClass(), conditionQueryRequest);
    }

    @Override
    public Long insertBillData(String billTypeCode, JSONObject jsonObject) {
        // Bill types other than the base bill are created in their own entity class; both paths
        // return the new id, or 0 when creation fails, so callers read 0 as no record.
        if (!EntityMeta.CompareBaseBill.code().equals(billTypeCode)) {
            Either<String, Long> entities = entityService.create(getBillEntityClass(billTypeCode), jsonObject);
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

    @Override
    public Integer updateBillData(String billTypeCode, Long billDataId, JSONObject jsonObject) {
        // Updates in the entity of the given bill type and returns the reported row count, or 0 on
        // failure.
        Either<String, Integer> either = entityService.updateById(getBillEntityClass(billTypeCode), billDataId,
                jsonObject);
        if (either.isRight()) {
            return either.get();
        }
        return 0;
    }

    @Override
    public boolean updateVerifyStatus(Long tenantId, List<String> billCodes, Integer verifyStatus, Integer type, String reason) {
        JSONObject update = new JSONObject();
        // The verify status picks which extra fields join the patch: a failed verification records
        // the unqualified type and reason, a hang records the hang type and reason, and a pass
        // marks the data status submitted with its time; any other status only gets the common
        // fields below.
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
            default:break;
        }
        // Status and verify time are set in every case, after the case-specific fields.
        update.put("verify_status", verifyStatus);
        update.put("verify_time", System.currentTimeMillis());

        // The same patch goes to each matched id and the update results are not read, so the
        // method returns true even when no bill matched or updates fail.
        List<Long> billDataIds = selectBillIdByBillCode(tenantId, billCodes);
        billDataIds.stream().forEach(id -> {
            entityService.updateById(getBillEntityClass(), id, update);
        });

        return true;
    }

    /**
     * 发票提交
     *
     * @param billDataIds 需要提交的ids
     */
    @Override
    public int billDataCommit(List<Long> billDataIds) {
        // Null or empty input returns 0 before any update.
        if (ValidatorUtil.isEmpty(billDataIds)) {
            return 0;
        }
        int updateCount = 0;

        JSONObject update = new JSONObject();
        long currentTime = System.currentTimeMillis();
        // Each listed id gets the BENN_LOCKED data status with one shared timestamp, so all
        // records of one call carry the same time.
        update.put("bill_data_status", BillDataStatusEnum.BENN_LOCKED.getCode());
        update.put("bill_data_time", currentTime);

        for (Long id : billDataIds) {
            Either<String, Integer> either = entityService.updateById(getBillEntityClass(), id, update);
            // A Left result makes right().get() throw NoSuchElementException, ending the loop with
            // the earlier ids already updated; otherwise the sum adds the row count each update
            // reports.
            updateCount += either.right().get();
        }

        return updateCount;
    }

    @Override
    public int hangBill(Long tenantId, List<String> billCodes, Integer hangType, String hangReason) {

        AtomicInteger updateCount = new AtomicInteger();
        // Ids come from the full base-bill records of the tenant's bill codes, at most 10000.
        List<BaseBillEntity> list = selectBillDataByBillCodes(tenantId, billCodes);
        List<Long> billDataIds = list.stream().map(BaseEntity::getId).collect(Collectors.toList());

        JSONObject update = new JSONObject();
        long currentTime = System.currentTimeMillis();
        update.put("bill_data_status", BillDataStatusEnum.PENDING_HANG.getCode());
        update.put("bill_data_time", currentTime);
        update.put("hang_type", hangType);
        // hang_reason joins the patch only when non-empty, so an empty reason adds no such field.
        if (ValidatorUtil.isNotEmpty(hangReason)) {
            update.put("hang_reason", hangReason);
        }

        for (Long id : billDataIds) {
            Either<String, Integer> either = entityService.updateById(getBillEntityClass(), id, update);
            // As in billDataCommit, a failed update throws from right().get() and stops the
            // remaining ids.
            updateCount.addAndGet(either.right().get());
        }

        return updateCount.get();
    }

    @Override
    public int backBillInfo(Long tenantId, List<String> billCodes, Integer backType, Integer backReason, String backRemark, String userName) {
        // Ids are fetched before billCodes is checked; when the codes are empty the method returns
        // 0 without updating anything.
        List<Long> billDataIds = selectBillIdByBillCode(tenantId, billCodes);
        if (ValidatorUtil.isNotEmpty(billCodes)) {
            int updateCount = 0;

            JSONObject update = new JSONObject();
            // A return sets both the data and check status to returned, each with the current
            // time, and records type, reason and the acting user name; back_remark joins only when
            // non-empty.
            update.put("bill_data_status", BillDataStatusEnum.BEEN_RETURNED.getCode());
            update.put("bill_check_status", BillCheckStatusEnum.BEEN_RETURNED.getCode());
            update.put("bill_data_time", System.currentTimeMillis());
            update.put("bill_check_time", System.currentTimeMillis());
            update.put("back_type", backType);
            update.put("back_reason", backReason);
            update.put("back_user", userName);
            if (ValidatorUtil.isNotEmpty(backRemark)) {
                update.put("back_remark", backRemark);
            }

            for (Long id : billDataIds) {
                Either<String, Integer> either = entityService.updateById(getBillEntityClass(), id, update);
                // A failed update throws here as well, leaving the earlier ids returned.
                updateCount += either.right().get();
            }
            return updateCount;
        }
        return 0;
    }

    @Override
    public int deleteListBillData(Long tenantId, List<String> billCodes) {
        int deleteCount = 0;
        // Deletes each matched record one by one; a failed delete is skipped, not counted, and
        // does not stop the loop.
        List<Long> billDataIds = selectBillIdByBillCode(tenantId, billCodes);
        for (Long id : billDataIds) {
            Either<String, Integer> either = entityService.deleteOne(getBillEntityClass(), id);
            if (either.isRight()) {
                deleteCount += either.right().get();
            }
        }
        return deleteCount;
    }

    @Override
    public BaseBillEntity selectBillDataByImageId(Long imageId) {
        // A null or 0 image id returns null without a query; elsewhere image_id 0 means no image,
        // as deletePrePaymentBill writes 0 and the counts require image_id above 0.
        if (null == imageId || 0 == imageId) {
            return null;
        }
        ConditionQueryRequest request = new RequestBuilder()
                .field("image_id", ConditionOp.eq, imageId)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService
                .findByCondition(getBillEntityClass(), request);
        if (tuple2Either.isLeft()) {
            return null;
        }
        // If several bills share the image id, only the first returned record is used.
        List<BaseBillEntity> list = BeanUtils.convertObject(tuple2Either.get()._2, BaseBillEntity.class);
        return ValidatorUtil.isNotEmpty(list) ? list.get(0) : null;
    }

    @Override
    public List<BaseBillEntity> selectBillDataByBillCodes(Long tenantId, List<String> billCodes) {
        // Tenant-scoped lookup by a list of codes, capped at 10000 rows; failure gives an empty
        // list.
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.in, billCodes)
                .pageSize(10000)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService
                .findByCondition(getBillEntityClass(), request);
        if (either.isLeft()) {
            return Lists.newArrayList();
        }
        return BeanUtils.convertObject(either.get()._2, BaseBillEntity.class);
    }

    @Override
    public List<BaseBillEntity> selectBillDataByBillCodes(List<String> billCodes) {
        // This variant has no tenant filter, returns an empty list for empty codes before
        // querying, and caps results at 1000 rows.
        if (ValidatorUtil.isEmpty(billCodes)) {
            return Lists.newArrayList();
        }
        ConditionQueryRequest request = new RequestBuilder()
                .field("bill_code", ConditionOp.in, billCodes)
                .pageSize(1000)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService
                .findByCondition(getBillEntityClass(), request);
        if (either.isLeft()) {
            return Lists.newArrayList();
        }
        return BeanUtils.convertObject(either.get()._2, BaseBillEntity.class);
    }

    @Override
    public int updateByBillIdSelective(Long billId, JSONObject jsonObject) {
        // Patches only the fields present in jsonObject on one base bill; 0 on failure.
        Either<String, Integer> integerEither = entityService.updateById(getBillEntityClass(), billId, jsonObject);
        if (integerEither.isLeft()) {
            return 0;
        }
        return integerEither.get();
    }

    @Override
    public Map<String, Object> selectByParentId(String billTypeCode, Long billId) {
        // The base-bill code reads from the base entity directly, other codes resolve their own
        // class; either way a failed lookup returns null.
        if (EntityMeta.CompareBaseBill.code().equals(billTypeCode)) {
            Either<String, Map<String, Object>> either = entityService.findOne(getBillEntityClass(), billId);
            if (either.isLeft()) {
                return null;
            }
            return either.get();
        }

        IEntityClass entityClass = getBillEntityClass(billTypeCode);
        Either<String, Map<String, Object>> mapEither = entityService.findOne(entityClass, billId);
        if (mapEither.isLeft()) {
            return null;
        }
        return mapEither.get();
    }

    @Override
    public BaseBillEntity selectBaseBillByCode(Long tenantId, String billCode) {
        // pageSize(1) fetches at most one record; no match or a failed query gives null.
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .pageSize(1)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService
                .findByCondition(getBillEntityClass(), request);
        if (tuple2Either.isLeft() || ValidatorUtil.isEmpty(tuple2Either.get()._2)) {
            return null;
        } else {
            return BeanUtils.convertObject(tuple2Either.get()._2.get(0), BaseBillEntity.class);
        }
    }

    @Override
    public Integer selectTicketImageCount(Long tenantId, List<Long> userIds, String entityCode, Integer isPrePayment) {
        // Builds the same filters as the plain count; the count result sets the total that drives
        // the paging below.
        RequestBuilder request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("scan_user_id", ConditionOp.in, userIds);
        if (ValidatorUtil.isNotEmpty(entityCode)) {
            request.field("bill_type_code", ConditionOp.eq, entityCode);
        }
        setBillStatusForCount(request, isPrePayment);
        Integer total = entityService.count(getBillEntityClass(), request.build());
        Integer imageCount = 0;
        Integer pageNo = 1;
        Integer pageSize = 300;
        // Loops over pages of 300 until total is used up: for total 650 it fetches pages 1, 2 and
        // 3, total falling to 350, 50 and then -250, which ends the loop.
        while (total > 0) {
            request.pageNo(pageNo).pageSize(pageSize);
            Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService
                    .findByCondition(getBillEntityClass(EntityMeta.CompareBaseBill.code()), request.build());
            if (tuple2Either.isLeft()) {
                // A failed page discards the partial sum and returns 0.
                return 0;
            }

            List<BaseBillEntity> billEntityList = BeanUtils.convertObject(tuple2Either.get()._2, BaseBillEntity.class);
            // Null image counts are filtered out so unboxing in mapToInt cannot throw.
            imageCount += billEntityList.stream()
                    .filter(entity -> null != entity.getImageCount())
                    .mapToInt(BaseBillEntity::getImageCount).sum();
            // pageNo advances by one page per fetch.
            pageNo += 1;
            total -= pageSize;
        }
        return imageCount;
    }

    @Override
    public List<Map<String, Object>> selectByStatus(Long tenantId, String billCode, String billTypeCode, Integer status) {
        // Returns raw records of one bill code in the given type's entity whose data status equals
        // status, up to 10000; failure gives an empty list.
        ConditionQueryRequest request = new RequestBuilder()
                .field("bill_code", ConditionOp.eq, billCode)
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_data_status", ConditionOp.eq, status)
                .pageSize(10000)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService
                .findByCondition(getBillEntityClass(billTypeCode), request);
        if (tuple2Either.isLeft()) {
            return Lists.newArrayList();
        }
        return tuple2Either.get()._2;
    }

    @Override
    public List<Long> selectBillIdByBillCode(Long tenantId, List<String> billCodes) {
        // Turns codes into ids for the verify, return, delete and pre-payment reset paths; failure
        // or no match gives an empty list, so those loops then do nothing.
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.in, billCodes)
                .pageSize(10000)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService
                .findByCondition(getBillEntityClass(), request);
        if (either.isLeft() || ValidatorUtil.isEmpty(either.get()._2)) {
            return Lists.newArrayList();
        }
        return BeanUtils.convertObject(either.get()._2, BaseBillEntity.class)
                .stream().map(BaseEntity::getId).collect(Collectors.toList());
    }

    @Override
    public BaseBillEntity selectBillDataByBillId(Long billId) {
        // Maps one base bill found by id to BaseBillEntity; null on failure.
        Either<String, Map<String, Object>> either = entityService.findOne(getBillEntityClass(), billId);
        if (either.isLeft()) {
            return null;
        }
        return BeanUtils.convertObject(either.get(), BaseBillEntity.class);
    }

    @Override
    public Integer countBillCodeByExtStatus(Long tenantId, List<String> billCodes, List<Integer> billDataStatus) {
        // Counts records among the codes whose data status is any of the given values.
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.in, billCodes)
                .field("bill_data_status", ConditionOp.in, billDataStatus)
                .build();
        return entityService.count(getBillEntityClass(), conditionQueryRequest);
    }

    @Override
    public Integer deletePrePaymentBill(Long tenantId, List<String> billCodes) {
        int updateCount = 0;
        List<Long> billDataIds = selectBillIdByBillCode(tenantId, billCodes);
        // Resetting image_id to 0 and the pre-payment status to to-be-submitted removes the image
        // link, so the Constants.NUMBER_ONE count, which needs image_id above 0, no longer
        // includes these bills.
        JSONObject update = new JSONObject();
        update.put("image_id", 0L);
        update.put("prepayment_status", PrepaymentStatusEnum.TO_BE_SUBMIT.getCode());

        for (Long id : billDataIds) {
            Either<String, Integer> either = entityService.updateById(getBillEntityClass(), id, update);
            // A failed update throws from right().get(), leaving the earlier ids reset.
            updateCount += either.right().get();
        }
        return updateCount;
    }

    @Override
    public List<BaseBillEntity> selectBaseBillBySerialNumber(Long tenantId, List<String> serialNumbers) {
        // Tenant-scoped lookup by serial numbers, capped at 10000 rows; failure gives an empty
        // list.
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("serial_number", ConditionOp.in, serialNumbers)
                .pageSize(10000)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService
                .findByCondition(getBillEntityClass(), conditionQueryRequest);
        if (either.isLeft()) {
            return Lists.newArrayList();
        }

        return BeanUtils.convertObject(either.get()._2, BaseBillEntity.class);
    }

    @Override
    public Integer deleteBaseBillById(Long billId) {
        // Deletes one base bill by id and returns the reported count, or 0 on failure.
        Either<String, Integer> integerEither = entityService.deleteOne(getBillEntityClass(), billId);
        if (integerEither.isLeft()) {
            return 0;
        }

        return integerEither.get();
    }

    @Override
    public List<UltPageBoItem> getUltPageBoItemList(Long tenantId, String tenantCode, String pageCode) {
        // A null or empty page code defaults to "scan"; the key combines tenant id, tenant code
        // and that page code.
        String tempCode = !StringHelp.safeIsEmpty(pageCode) ? pageCode : "scan";
        String key = RedisKey.getUltPageKey(tenantId, tenantCode, tempCode);
        // A cached JSON array is parsed back into items; otherwise the items load from
        // entityServiceEx.
        if (redisUtils.hasKey(key)) {
            return JSONArray.parseArray(redisUtils.get(key).toString(), UltPageBoItem.class);
        }
        List<UltPageBoItem> ultPageBoItems = entityServiceEx.findPageBos(tempCode, tenantCode);
        // Empty results are not cached, so each call repeats the lookup until items exist.
        if (CollectionUtils.isEmpty(ultPageBoItems)) {
            return Collections.emptyList();
        }
        // The list is stored as a JSON string with an expiry of 5 * 60 = 300.
        redisUtils.set(key, JSONObject.toJSONString(ultPageBoItems), 5 * 60L);
        return ultPageBoItems;
    }

    @Override
    public Integer updateByCondition(RequestBuilder builder, Map<String, Object> update) {
        ConditionQueryRequest request = builder.build();
        // get() on the Either throws when the update fails, where the other update methods return
        // 0.
        return entityService.updateByCondition(getBillEntityClass(), request, update).get();
    }

    @Override
    public List<BaseBillEntity> selectBillDataByRequestBuilder(RequestBuilder builder) {
        // Runs a caller-built query on the base-bill entity; filters and paging are whatever the
        // builder holds; failure gives an empty list.
        ConditionQueryRequest queryRequest = builder.build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService
                .findByCondition(getBillEntityClass(), queryRequest);
        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }
        return BeanUtils.convertObject(tuple2Either.get()._2, BaseBillEntity.class);
    }

    @Override
    public BaseBillEntity selectBaseBillByRequestBuilder(RequestBuilder builder) {
        // Returns the first record of the caller-built query, or null on failure or no match.
        ConditionQueryRequest queryRequest = builder.build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService
                .findByCondition(getBillEntityClass(), queryRequest);
        if (tuple2Either.isLeft() || ValidatorUtil.isEmpty(tuple2Either.get()._2)) {
            return null;
        } else {
            return BeanUtils.convertObject(tuple2Either.get()._2.get(0), BaseBillEntity.class);
        }
    }

    /**
     * Submits the pre-payment of the bills that have tickets and no exception: their pre-payment
     * status becomes submitted, stamped with the time. Returns the rows updated.
     */
    @Override
    public Integer prePaymentCommit(Long tenantId, List<String> billCodes) {
        // Null or empty codes return 0 before any lookup.
        if (ValidatorUtil.isEmpty(billCodes)) {
            return 0;
        }
        JSONObject update = new JSONObject();
        update.put("prepayment_status", PrepaymentStatusEnum.BEEN_SUBMITTED.getCode());
        update.put("prepayment_time", System.currentTimeMillis());
        int updateCount = 0;
        for (BaseBillEntity bill : selectBillDataByBillCodes(tenantId, billCodes)) {
            // A bill qualifies only when its exception count is null or 0, it has at least one
            // ticket, and its is_exception flag equals YesOrNoEnum.NO; for example exception count
            // null, ticket count 2 and flag NO qualifies, while ticket count 0 or null is skipped.
            if ((null == bill.getExceptionCount() || bill.getExceptionCount() == 0) && null != bill.getTicketCount()
                    && bill.getTicketCount() > 0 && YesOrNoEnum.NO.getCode().equals(bill.getIsException())) {
                // getOrElse(0) counts a failed update as 0 without stopping the loop.
                updateCount += entityService.updateById(getBillEntityClass(), bill.getId(), update).getOrElse(0);
            }
        }
        return updateCount;
    }
}
