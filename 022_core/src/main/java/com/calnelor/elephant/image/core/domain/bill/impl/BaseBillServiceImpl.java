/*
 * Reads, counts and updates bill records in a generic entity store through EntityServiceWrapper,
 * resolving the entity class by code ("baseBill" by default, or a per-bill-type code) before each
 * call. Queries are built with RequestBuilder from AND-ed field conditions, usually scoped by
 * tenant, and results come back as vavr Either values, where the left side marks failure and is
 * turned into an empty list, null or 0. Batch status changes (verify, hang, return, delete,
 * prepayment reset) first turn bill codes into ids or entities, then apply one shared JSONObject
 * update to each id, one call at a time. The count methods share setBillStatusForCount for their
 * status filters. Page layout items are cached in Redis for a short time.
 */
package com.calnelor.elephant.image.core.domain.bill.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.calnelor.elephant.basecommon.baseconst.Constants;
import com.calnelor.elephant.basecommon.enums.bill.BillCheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.PrepaymentStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.VerifyStatusEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.config.queue.MQUtils;
import com.calnelor.elephant.image.core.business.consts.RedisKey;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.BaseEntity;
import com.calnelor.elephant.image.core.util.BusinessLogMqUtils;
import com.calnelor.elephant.image.core.util.EntityServiceExWrapper;
import com.calnelor.elephant.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.UltPageBoItem;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring service whose collaborators are all field-injected; it keeps no per-call state, so each
 * method builds its own request and update objects.
 */
@Service
public class BaseBillServiceImpl implements BaseBillService {
    /**
     * Performs create, find, count, update and delete against the entity class passed in on each
     * call, and reports the outcome as an Either with failure on the left.
     */
    @Autowired
    private EntityServiceWrapper entityService;
    /**
     * Used only by getUltPageBoItemList to fetch page layout items when Redis holds no cached
     * copy.
     */
    @Autowired
    private EntityServiceExWrapper entityServiceEx;
    @Autowired
    private MQUtils rabbitmqUtils;
    /**
     * Holds the JSON-serialized page item lists under keys built by RedisKey.getUltPageKey.
     */
    @Autowired
    private RedisUtils redisUtils;
    /**
     * hangBill sends one bill log entry per hung bill through this, recording the previous and the
     * new data status.
     */
    @Autowired
    BusinessLogMqUtils businessLogMqUtils;

    /**
     * 获取基础票据数据实体类
     *
     * @return 基础票据对象实体类
     */
    private IEntityClass getBillEntityClass() {

        // Looks up the shared "baseBill" class on every call instead of caching it; Optional.get
        // throws NoSuchElementException when the code is not registered, so callers get an
        // exception rather than an empty result.
        Optional<IEntityClass> optionalEntityClass = entityService.loadByCode("baseBill");
        return optionalEntityClass.get();
    }

    /**
     * Per-bill-type overload with the same lookup and the same exception when the code is unknown.
     */
    private IEntityClass getBillEntityClass(String code) {
        Optional<IEntityClass> optionalEntityClass = entityService.loadByCode(code);
        return optionalEntityClass.get();
    }

     /**
      * Returns raw field maps rather than converted entities because the entity class varies with
      * billTypeCode; at most 10000 rows in one page, and an empty list when the query fails.
      */
     @Override
     public List<Map<String,Object>>  selectBillByBillCode(Long tenantId,String billCode,String billTypeCode){
         ConditionQueryRequest conditionQueryRequest =
                 new RequestBuilder()
         .field("tenant_id",ConditionOp.eq,tenantId)
         .field("bill_code",ConditionOp.eq,billCode)
         .pageSize(10000)
         .build();

         // Only _2 of the tuple, the row maps, is used; the Integer in _1 is ignored here.
         Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                 entityService.findByCondition(getBillEntityClass(billTypeCode),conditionQueryRequest);
         if(tuple2Either.isLeft()){
            return Lists.newArrayList();
         }
        return tuple2Either.get()._2;
     }

    /**
     * 统计待提交的数量
     *
     * @param tenantId 租户ID
     * @param createUserIds 创建人
     * @param entityCode   业务实体类编码
     * @param isPrePayment 是否预付款
     * @return 票据数量
     */
    @Override
    public Integer countBillByTenantIdAndScanUserId(final long tenantId, final List<Long> createUserIds, final String entityCode, final Integer isPrePayment) {

        // Matches bills within the tenant whose scan_user_id is one of createUserIds, so the list
        // is compared against the scanning user column.
        RequestBuilder requestBuilder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("scan_user_id", ConditionOp.in, createUserIds);

        // Without entityCode no bill_type_code condition is added, so the count spans every bill
        // type held in baseBill.
        if (ValidatorUtil.isNotEmpty(entityCode)) {
            requestBuilder.field("bill_type_code", ConditionOp.eq, entityCode);
        }

        //是否预付款票据
        setBillStatusForCount(requestBuilder,isPrePayment);

        ConditionQueryRequest conditionQueryRequest = requestBuilder.build();
        return entityService.count(this.getBillEntityClass(), conditionQueryRequest);
    }

    /**
     * Picks the "to be submitted" filter from type: Constants.NUMBER_ONE gives prepayment bills
     * that have an image, NUMBER_TWO filters on check status, 3 requires an image plus data
     * status, and anything else, null included, filters on data status only. For example, type 3
     * adds image_id > 0 AND bill_data_status = TO_BE_SUBMIT.
     */
    private void setBillStatusForCount(final RequestBuilder requestBuilder,final Integer type){
        if(Constants.NUMBER_ONE.equals(type)){
            // is_prepayment is compared with type itself, so the stored flag must equal the same
            // value that selected this branch.
            requestBuilder.field("is_prepayment", ConditionOp.eq,type)
                    .field("prepayment_status",ConditionOp.eq, PrepaymentStatusEnum.TO_BE_SUBMIT.getCode())
                    .field("image_id",ConditionOp.gt,0);
        }else if(Constants.NUMBER_TWO.equals(type)){
            requestBuilder.field("bill_check_status",ConditionOp.eq,BillCheckStatusEnum.TO_BE_SUBMIT.getCode());
        } else if (Integer.valueOf(3).equals(type)) {
            // image_id > 0 leaves out bills with no linked image; deletePrePaymentBill writes
            // image_id 0, so bills it resets drop out of any branch that has this condition.
            requestBuilder.field("image_id",ConditionOp.gt,0)
                    .field("bill_data_status",ConditionOp.eq, BillDataStatusEnum.TO_BE_SUBMIT.getCode());
        } else{
            requestBuilder.field("bill_data_status",ConditionOp.eq, BillDataStatusEnum.TO_BE_SUBMIT.getCode());
        }
    }


    /**
     * 查询异常票据数量
     *
     * @param tenantId 租户ID
     * @param createUserIds 创建人
     * @param entityCode   业务实体类编码
     * @param isPrePayment 是否预付款
     * @return 异常票据数量
     */
    @Override
    public Integer countExceptionBillByTenantIdAndScanUserId(final long tenantId, final List<Long> createUserIds, final String entityCode, final Integer isPrePayment) {
        // Same filters as the pending count plus exception_count > 0; all conditions are AND-ed.
        RequestBuilder requestBuilder =
                new RequestBuilder()
                        .field("tenant_id", ConditionOp.eq, tenantId)
                        .field("scan_user_id", ConditionOp.in, createUserIds)
                        .field("exception_count", ConditionOp.gt, 0);

        if (ValidatorUtil.isNotEmpty(entityCode)) {
            requestBuilder.field("bill_type_code", ConditionOp.eq, entityCode);
        }

        //是否预付款票据
        setBillStatusForCount(requestBuilder,isPrePayment);
        ConditionQueryRequest conditionQueryRequest = requestBuilder.build();
        return entityService.count(this.getBillEntityClass(), conditionQueryRequest);
    }

    /**
     * 查询告警票据数量
     *
     * @param tenantId 租户ID
     * @param createUserIds 创建人
     * @param entityCode   业务实体类编码
     * @param isPrePayment 是否预付款
     * @return 告警票据数量
     */
    @Override
    public Integer countWarningBillByTenantIdAndScanUserId(final long tenantId, final List<Long> createUserIds, final String entityCode, final Integer isPrePayment) {
        // Same shape as the exception count, but requires warning_count > 0.
        RequestBuilder requestBuilder =
                new RequestBuilder()
                        .field("tenant_id", ConditionOp.eq, tenantId)
                        .field("scan_user_id", ConditionOp.in, createUserIds)
                        .field("warning_count", ConditionOp.gt,0);

        if (ValidatorUtil.isNotEmpty(entityCode)) {
            requestBuilder.field("bill_type_code", ConditionOp.eq, entityCode);
        }

        //是否预付款票据
        setBillStatusForCount(requestBuilder,isPrePayment);
        ConditionQueryRequest conditionQueryRequest = requestBuilder.build();
        return entityService.count(this.getBillEntityClass(), conditionQueryRequest);
    }

    /**
     * 插入自定义业务实体类
     *
     * @param billTypeCode 票据类型编码
     * @param jsonObject     票据基本信息
     * @return
     */
    @Override
    public Long insertBillData(String billTypeCode,JSONObject jsonObject) {
        // Any code other than exactly "baseBill" uses the per-type lookup. Both branches return 0L
        // when creation fails, so callers must treat 0 as "not created" rather than as an id.
        if (!"baseBill".equals(billTypeCode)) {
            Either<String, Long> entities = entityService.create(this.getBillEntityClass(billTypeCode), jsonObject);
            if (entities.isLeft()) {
                return 0L;
            }
            return entities.get();
        } else {
            Either<String, Long> either = entityService.create(this.getBillEntityClass(), jsonObject);
            if (either.isLeft()) {
                return 0L;
            }
            return either.get();
        }

    }

    /**
     * Always resolves the class through billTypeCode; passing "baseBill" gives the same class as
     * the no-argument lookup. Returns 0 when the update fails.
     */
    @Override
    public Integer updateBillData(String billTypeCode,Long billDataId, JSONObject jsonObject) {
        Either<String, Integer> either = entityService.updateById(this.getBillEntityClass(billTypeCode),billDataId, jsonObject);
        if(either.isRight()){
            return either.get();
        }
        return 0;
    }

    /**
     * 更新核对状态
     *
     * @param tenantId     租户ID
     * @param billCodes    票据编码集合
     * @param verifyStatus 核对状态
     * @param type         异常类型
     * @param reason       异常原因
     * @return
     */
    @Override
    public boolean updateVerifyStatus(final Long tenantId, final List<String> billCodes, final Integer verifyStatus, final Integer type, final String reason) {

        // One update object is built once and applied unchanged to every matching id.
        JSONObject update = new JSONObject();
        // Only VERIFY_UN_QUALIFY and PENDING_HANG store type and reason, each into its own pair of
        // columns; VERIFY_QUALIFY instead marks the data as BEEN_SUBMITTED with a timestamp; any
        // other status records only the verify fields below.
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

        // Written after the switch so every branch, default included, stores the new verify_status
        // and a millisecond verify_time.
        update.put("verify_status", verifyStatus);
        update.put("verify_time", System.currentTimeMillis());

        // Codes are resolved to ids within the tenant first, so codes that match nothing are
        // skipped silently; the per-id update results are not inspected before returning true.
        List<Long> billDataIds = selectBillIdByBillCode(tenantId, billCodes);

        billDataIds.stream().forEach(id ->
                entityService.updateById(getBillEntityClass(), id, update)
        );

        return true;
    }

    /**
     * 票据结构化提交数据
     *
     * @param billDataIds
     * @return
     */
    @Override
    public int billDataCommit(List<Long> billDataIds) {
        // A null or empty id list returns 0 without touching the store.
        if (ValidatorUtil.isEmpty(billDataIds)) {
            return 0;
        }

        // Adds up the row counts that updateById reports, so two ids each updated once give 2.
        int updateCount = 0;
        JSONObject update = new JSONObject();
        long currentTime = System.currentTimeMillis();
        // Every id in the batch gets BENN_LOCKED and the same bill_data_time taken once before the
        // loop.
        update.put("bill_data_status", BillDataStatusEnum.BENN_LOCKED.getCode());
        update.put("bill_data_time",currentTime);

        for(Long id : billDataIds){
            Either<String,Integer> either = entityService.updateById(this.getBillEntityClass(),id,update);
            // right().get() throws when an update fails, leaving the ids already processed updated
            // and the rest untouched.
            updateCount+= either.right().get();
        }
        return updateCount;
    }

    /**
     * 票据结构化挂起
     *
     * @param tenantId   租户ID
     * @param billCodes  票据编码集合
     * @param hangType   异常类型
     * @param hangReason 异常原因
     * @return 挂起数量
     */
    @Override
    public int hangBill(final Long tenantId,final List<String> billCodes,final Integer hangType, final String hangReason) {
        // Loads full entities rather than ids because the log call below needs each bill's code
        // and its status before the update.
        int updateCount = 0;
        List<BaseBillEntity> list = selectBillDataByBillCodes(tenantId,billCodes);
        JSONObject update = new JSONObject();
        long currentTime = System.currentTimeMillis();
        update.put("bill_data_status",BillDataStatusEnum.PENDING_HANG.getCode());
        update.put("bill_data_time",currentTime);
        update.put("hang_type",hangType);
        // hang_reason is written only when non-empty, so a blank reason leaves any stored reason
        // unchanged.
        if(ValidatorUtil.isNotEmpty(hangReason)){
            update.put("hang_reason",hangReason);
        }

        for(BaseBillEntity baseBillEntity : list){
            Either<String,Integer> either = entityService.updateById(this.getBillEntityClass(),baseBillEntity.getId(),update);

            // The log entry goes out before the update result is read, carrying the status loaded
            // before the update as the old value; when the update failed, the entry is still sent
            // and right().get() then throws.
            businessLogMqUtils.addBillLog(tenantId,baseBillEntity.getId(),baseBillEntity.getBillCode(),baseBillEntity.getBillDataStatus(),BillDataStatusEnum.PENDING_HANG.getCode(),"挂起",hangReason);

            updateCount+= either.right().get();
        }
        return updateCount;
    }

    /**
     * 票据退回信息
     *
     * @param tenantId   租户ID
     * @param billCodes  票据编码
     * @param backType   退回类型
     * @param backReason 退回原因
     * @param backRemark 退回备注
     * @param userName   退回人
     * @return 退回结果
     */
    @Override
    public int backBillInfo(final Long tenantId,final List<String> billCodes, final Integer backType, final Integer backReason, final String backRemark, final String userName) {

        // Ids are looked up before the billCodes check; for an empty billCodes the lookup result
        // is not used and 0 is returned.
        List<Long> billDataIds = selectBillIdByBillCode(tenantId,billCodes);

        if(ValidatorUtil.isNotEmpty(billCodes)){
            int updateCount = 0;
            JSONObject update = new JSONObject();
            // Data status and check status both move to BEEN_RETURNED, each with its own
            // currentTimeMillis call, so the two times can differ by a millisecond.
            update.put("bill_data_status",BillDataStatusEnum.BEEN_RETURNED.getCode());
            update.put("bill_check_status",BillCheckStatusEnum.BEEN_RETURNED.getCode());
            update.put("bill_data_time",System.currentTimeMillis());
            update.put("bill_check_time",System.currentTimeMillis());
            update.put("back_type",backType);
            update.put("back_reason",backReason);
            // back_user stores userName exactly as passed; back_remark is added only when
            // non-empty.
            update.put("back_user",userName);
            if(ValidatorUtil.isNotEmpty(backRemark)){
                update.put("back_remark",backRemark);
            }
            for(Long id : billDataIds){
                Either<String,Integer> either = entityService.updateById(this.getBillEntityClass(),id,update);
                updateCount+= either.right().get();
            }
            return updateCount;
        }
        return 0;
    }

    /**
     * 删除票据
     *
     * @param tenantId  租户ID
     * @param billCodes 票据编码
     * @return 删除数量
     */
    @Override
    public int deleteListBillData(final Long tenantId,final List<String> billCodes) {
        int deleteCount = 0;
        // Deletes one id at a time; failed deletions are skipped and not counted instead of
        // throwing as the update loops do.
        List<Long> billDataIds = selectBillIdByBillCode(tenantId,billCodes);
        for(Long id : billDataIds){
            Either<String,Integer> either = entityService.deleteOne(getBillEntityClass(),id);
            if(either.isRight()) {
                deleteCount += either.right().get();
            }
        }
        return deleteCount;
    }

    /**
     * 根据影像Id获取票据信息
     * @param imageId 影像Id
     * @return 票据信息
     */
    @Override
    public BaseBillEntity selectBillDataByImageId(final Long imageId) {
        // Null or 0 returns null without a query; 0 is also the value deletePrePaymentBill writes
        // when it unlinks an image.
        if(null == imageId || 0 == imageId){
            return null;
        }
        // No tenant condition is applied, so the match rests on image_id alone; when several rows
        // share it, only the first returned row is used.
        ConditionQueryRequest request = new RequestBuilder()
                .field("image_id", ConditionOp.eq,imageId)
                .build();

        Either<String,Tuple2<Integer,List<Map<String,Object>>>>tuple2Either =  entityService.findByCondition(this.getBillEntityClass(),request);

        if(tuple2Either.isLeft()){
            return null;
        }

        // Converts the row maps to entities; an empty result yields null below.
        List<BaseBillEntity> list = BeanUtils.convertObject(tuple2Either.get()._2,BaseBillEntity.class);
        return ValidatorUtil.isNotEmpty(list)?list.get(0):null;
    }

    /**
     * 根据票据编码获取数据
     *
     * @param tenantId  租户ID
     * @param billCodes 票据编码
     * @return
     */
    @Override
    public List<BaseBillEntity> selectBillDataByBillCodes(Long tenantId,List<String> billCodes) {

        // Returns whole entities; codes with no match add no rows, and at most 10000 rows come
        // back in one page.
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id",ConditionOp.eq,tenantId)
                .field("bill_code",ConditionOp.in,billCodes)
                .pageSize(10000)
                .build();
        Either<String,Tuple2<Integer,List<Map<String, Object>>>>either = entityService.findByCondition(this.getBillEntityClass(),request);
        if(either.isLeft()){
            return Lists.newArrayList();
        }
        return BeanUtils.convertObject(either.get()._2,BaseBillEntity.class);
    }

    @Override
    public int updateByBillIdSelective(Long billId,JSONObject jsonObject) {

        // Updates only the fields present in jsonObject on the baseBill class; 0 on failure.
        Either<String,Integer> integerEither = entityService.updateById(this.getBillEntityClass(),billId,jsonObject);

        if(integerEither.isLeft()){
            return 0;
        }

        return integerEither.get();
    }

    @Override
    public Map<String, Object> selectByParentId(String billTypeCode,Long billId) {
        // Returns null without querying when ValidatorUtil.isEmpty reports the id as empty.
        if(ValidatorUtil.isEmpty(billId)){
            return null;

        }
        // "baseBill" uses the default lookup and other codes the per-type one; both branches
        // return the row map, or null on failure.
        if("baseBill".equals(billTypeCode)) {

            Either<String, Map<String, Object>> either = entityService.findOne(this.getBillEntityClass(), billId);
            if (either.isLeft()) {
                return null;
            }
            return either.get();
        }else{
            IEntityClass entityClass = this.getBillEntityClass(billTypeCode);

            Either<String, Map<String, Object>> mapEither = entityService.findOne(entityClass,billId);
            if (mapEither.isLeft()) {
                return null;
            }
            return mapEither.get();
        }

    }

    /**
     * 根据票据Code获取数据
     *
     * @param tenantId  租户ID
     * @param billCode 票据Code
     * @return
     */
    @Override
    public BaseBillEntity selectBaseBillByCode(Long tenantId,String billCode) {
        if(ValidatorUtil.isEmpty(billCode)){
            return null;
        }
        // pageSize(1) because only the first match is read.
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id",ConditionOp.eq,tenantId)
                .field("bill_code",ConditionOp.eq,billCode)
                .pageSize(1)
                .build();

        Either<String,Tuple2<Integer, List<Map<String, Object>>>>tuple2Either= entityService.findByCondition(this.getBillEntityClass(),request);

        // The emptiness check guards the get(0) below.
        if(tuple2Either.isLeft()||ValidatorUtil.isEmpty(tuple2Either.get()._2)){
            return null;
        }
        return BeanUtils.convertObject(tuple2Either.get()._2.get(0),BaseBillEntity.class);
    }

    @Override
    public Integer selectTicketImageCount(Long tenantId, List<Long> userIds, String entityCode, Integer isPrePayment) {
        // Same filters as countBillByTenantIdAndScanUserId; the same builder serves the count and
        // then every page, with only pageNo and pageSize changed.
        RequestBuilder request = new RequestBuilder()
                .field("tenant_id",ConditionOp.eq,tenantId)
                .field("scan_user_id",ConditionOp.in,userIds);

        if(ValidatorUtil.isNotEmpty(entityCode)){
            request.field("bill_type_code", ConditionOp.eq, entityCode);
        }

        setBillStatusForCount(request,isPrePayment);

        // total only decides how many pages to fetch; the count and the page queries are separate
        // calls, so rows changed between them alter what the pages contain.
        Integer total = entityService.count(this.getBillEntityClass(),request.build());

        // Sums image_count over the matching bills; a null image_count contributes nothing.
        Integer imageCount = 0;
        Integer pageNo = 1;
        Integer pageSize = 300;

        while(total > 0){

            request.pageNo(pageNo).pageSize(pageSize);

            // Passing "baseBill" explicitly resolves the same class the count call used.
            Either<String,Tuple2<Integer,List<Map<String,Object>>>>tuple2Either = entityService.findByCondition(this.getBillEntityClass("baseBill"),request.build());
            // A failed page discards the partial sum and returns 0.
            if(tuple2Either.isLeft()){
                return 0;
            }

            List<BaseBillEntity> billEntityList = BeanUtils.convertObject(tuple2Either.get()._2,BaseBillEntity.class);

            imageCount += billEntityList.stream()
                    .filter(entity ->null!=entity.getImageCount())
                    .mapToInt(BaseBillEntity::getImageCount)
                    .sum();
            // Each pass moves pageNo forward by one page and lowers the remaining total by
            // pageSize. With a total of 650 and a pageSize of 300, the loop runs three times:
            // 650, then 350, then 50.
            pageNo+=1;
            total-=pageSize;
        }
        return imageCount;
    }

    /**
     * 根据状态查询业务数据
     *
     * @param tenantId     租户Id
     * @param billCode     票据Code
     * @param status       票据数据状态
     * @param billTypeCode  票据类型编码
     * @return
     */
    @Override
    public List<Map<String, Object>> selectByStatus(Long tenantId, String billCode, String billTypeCode ,Integer status) {
        // Filters by code, tenant and bill_data_status in the per-type class; returns raw maps, up
        // to 10000, or an empty list on failure.
        ConditionQueryRequest request =
                new RequestBuilder()
                        .field("bill_code",ConditionOp.eq,billCode)
                        .field("tenant_id",ConditionOp.eq,tenantId)
                        .field("bill_data_status",ConditionOp.eq,status)
                        .pageSize(10000)
                        .build();

        Either<String,Tuple2<Integer,List<Map<String,Object>>>>tuple2Either = entityService.findByCondition(this.getBillEntityClass(billTypeCode),request);

        if(tuple2Either.isLeft()){
            return Lists.newArrayList();
        }
        return tuple2Either.get()._2;
    }

    /**
     * 根据票据编码查询业务数据ID
     *
     * @param tenantId  租户ID
     * @param billCodes 票据编码
     * @return 业务数据ID集合
     */
    @Override
    public List<Long> selectBillIdByBillCode(final Long tenantId,final List<String> billCodes){


        // Shared by updateVerifyStatus, backBillInfo, deleteListBillData and deletePrePaymentBill
        // to turn codes into ids; limited to the first 10000 matches.
        ConditionQueryRequest request =
                new RequestBuilder()
                        .field("tenant_id",ConditionOp.eq,tenantId)
                        .field("bill_code",ConditionOp.in,billCodes)
                        .pageSize(10000)
                        .build();

        Either<String,Tuple2<Integer,List<Map<String,Object>>>>either =  entityService.findByCondition(this.getBillEntityClass(),request);
        // Failure and no match both give an empty list, which makes the callers' loops do nothing.
        if(either.isLeft()||ValidatorUtil.isEmpty(either.get()._2)){
            return Lists.newArrayList();
        }

        List<BaseBillEntity> billEntityList = BeanUtils.convertObject(either.get()._2,BaseBillEntity.class);

        // Keeps only the id of each converted entity, in query order.
        return billEntityList.stream().map(BaseEntity::getId)
                .collect(Collectors.toList());
    }

    /**
     * 根据业务数据Id获取数据
     *
     * @param billId 业务数据ID
     * @return
     */
    @Override
    public BaseBillEntity selectBillDataByBillId(Long billId) {

        // Looks up by id alone with no tenant condition; null on failure.
        Either<String,Map<String,Object>>either = entityService.findOne(this.getBillEntityClass(),billId);

        if(either.isLeft()){
            return null;
        }

        return BeanUtils.convertObject(either.get(),BaseBillEntity.class);
    }

    @Override
    public Integer countBillCodeByExtStatus(Long tenantId, List<String> billCodes, List<Integer> billDataStatus) {
        // No pageSize because only a count is needed; counts rows whose code is in billCodes and
        // whose status is in billDataStatus, e.g. codes A and B with statuses [1, 2] count every
        // row matching any such pair.
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder()
                .field("tenant_id",ConditionOp.eq,tenantId)
                .field("bill_code",ConditionOp.in,billCodes)
                .field("bill_data_status",ConditionOp.in,billDataStatus)
                .build();
        return entityService.count(this.getBillEntityClass(),conditionQueryRequest);
    }

    /**
     * 删除预付款票据
     *
     * @param tenantId  租户ID
     * @param billCodes 预付款票据编码
     * @return
     */
    @Override
    public Integer deletePrePaymentBill(Long tenantId, List<String> billCodes) {
        // Rows are kept: each matching bill gets image_id 0 and prepayment_status TO_BE_SUBMIT,
        // which unlinks its image.
        int updateCount = 0;
        List<Long> billDataIds = selectBillIdByBillCode(tenantId,billCodes);
        JSONObject update = new JSONObject();
        update.put("image_id",0L);
        update.put("prepayment_status",PrepaymentStatusEnum.TO_BE_SUBMIT.getCode());
        for(Long id : billDataIds){
            Either<String,Integer> either = entityService.updateById(this.getBillEntityClass(),id , update);
            // As in the other update loops, right().get() throws on a failed update.
            updateCount += either.right().get();
        }

        return updateCount;
    }

    @Override
    public List<BaseBillEntity> selectBaseBillBySerialNumber(Long tenantId,List<String> serialNumbers) {

        // Matches any of the serial numbers within the tenant, up to 10000 rows.
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder()
                .field("tenant_id",ConditionOp.eq,tenantId)
                .field("serial_number",ConditionOp.in,serialNumbers)
                .pageSize(10000)
                .build();

        Either<String,Tuple2<Integer,List<Map<String,Object>>>>either = entityService.findByCondition(this.getBillEntityClass(),conditionQueryRequest);

        if(either.isLeft()) {
            return Lists.newArrayList();
        }else{

            return BeanUtils.convertObject(either.get()._2,BaseBillEntity.class);
        }
    }

    @Override
    public Integer deleteBaseBillById(Long billId){
        // Deletes a single baseBill row by id; 0 when the delete fails.
        Either<String,Integer> integerEither = entityService.deleteOne(this.getBillEntityClass(),billId);
        if(integerEither.isLeft()){
            return 0;
        }
        return integerEither.get();
    }

    @Override
    public List<UltPageBoItem> getUltPageBoItemList(Long tenantId, String tenantCode, String pageCode) {
        // A blank or null pageCode falls back to "scan", so both the cache key and the remote
        // lookup use that code.
        String tempCode = !StringHelp.safeIsEmpty(pageCode) ? pageCode : "scan";
        String key = RedisKey.getUltPageKey(tenantId, tenantCode, tempCode);
        // On a cache hit the stored JSON string is parsed back into items and the remote lookup is
        // skipped.
        if (redisUtils.hasKey(key)) {
            return JSONArray.parseArray(redisUtils.get(key).toString(), UltPageBoItem.class);
        }
        List<UltPageBoItem> ultPageBoItems = entityServiceEx.findPageBos(tempCode, tenantCode);
        // Empty results are not cached, so the next call asks the remote service again.
        if (CollectionUtils.isEmpty(ultPageBoItems)) {
            return Collections.emptyList();
        }

        // Stored with an expiry argument of 5 * 60 = 300, in whatever time unit RedisUtils.set
        // uses.
        redisUtils.set(key, JSONObject.toJSONString(ultPageBoItems), 5 * 60L);
        return ultPageBoItems;
    }

    @Override
    public Integer updateByCondition(RequestBuilder builder,Map<String,Object> update) {
        // Applies the caller's conditions to the baseBill class; Either.get throws when the update
        // fails instead of returning 0.
        ConditionQueryRequest request = builder.build();
        return entityService.updateByCondition(this.getBillEntityClass(),request,update).get();
    }

    @Override
    public List<BaseBillEntity> selectBillDataByRequestBuilder(RequestBuilder builder) {
        // The caller's builder sets the filters and paging; a failed query gives an empty list.
        ConditionQueryRequest queryRequest = builder.build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(this.getBillEntityClass(), queryRequest);
        if(tuple2Either.isLeft()){
            return Collections.emptyList();
        }
        return BeanUtils.convertObject(tuple2Either.get()._2,BaseBillEntity.class);
    }

    @Override
    public BaseBillEntity selectBaseBillByRequestBuilder(RequestBuilder builder) {
        // Only the first returned row is converted; null on failure or no match.
        ConditionQueryRequest queryRequest = builder.build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(this.getBillEntityClass(), queryRequest);
        if(tuple2Either.isLeft()||ValidatorUtil.isEmpty(tuple2Either.get()._2)){
            return null;
        }
        return BeanUtils.convertObject(tuple2Either.get()._2.get(0),BaseBillEntity.class);
    }
}
