/*
 * Reads and writes account voucher records through the shared EntityServiceWrapper, always under
 * EntityEnum.ACCOUNT_VOUCHER. Each query builds a ConditionQueryRequest with RequestBuilder,
 * adding equality or "in" conditions and sometimes a voucher-number sort, and maps each stored row
 * back with AccountVoucher::fromOQSMap. Each write converts the entity with toOQSMap, merges audit
 * fields from UCenterTokenUtils, adds the directory, expand and volume links only when they are
 * set, and turns a Left result from the wrapper into an ApplicationException. The class holds no
 * state besides the wrapper, so calls need no particular order.
 */
package com.calnelor.elephant.archives.core.business.management.context.repository;

import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.foundation.exception.ApplicationException;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephant.archives.core.business.util.UCenterTokenUtils;
import com.calnelor.elephantarchives.dict.BusinessType;
import com.calnelor.elephantarchives.dict.VolumeStatus;
import com.calnelor.elephantarchives.entity.AccountVoucher;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.control.Either;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Repository;

/**
 * 凭证工作区凭证
 */
@Repository
@AllArgsConstructor
public class AccountVoucherRepository {

    private final EntityServiceWrapper entityServiceWrapper;

    public AccountVoucher getById(Long voucherId) {
        return entityServiceWrapper.findOne(EntityEnum.ACCOUNT_VOUCHER, voucherId, AccountVoucher::fromOQSMap);
    }

   /**
    * Matches company, accounting period, type and a status equal to the VolumeStatus._1 code,
    * sorted by voucher number ascending; despite its name, countCondition is used for a list
    * query, not a count.
    */
   public List<AccountVoucher> listByCompanyIdVoucherType(Long companyId, Long accountingPeriod, String type){
       ConditionQueryRequest countCondition = new RequestBuilder()
               .field(EntityMeta.BaseVoucher.COMPANY_ID.code(), ConditionOp.eq, companyId)
               .field(EntityMeta.BaseVoucher.ACCOUNTING_PERIOD.code(), ConditionOp.eq, accountingPeriod)
               .field(EntityMeta.BaseVoucher.STATUS.code(), ConditionOp.eq, VolumeStatus._1.getCode())
               .field(EntityMeta.BaseVoucher.TYPE.code(), ConditionOp.eq, type)
               .sort(EntityMeta.BaseVoucher.VOUCHER_NO.code(), "asc")
               .build();
        return entityServiceWrapper.findAllByCondition(EntityEnum.ACCOUNT_VOUCHER, countCondition, AccountVoucher::fromOQSMap);
    }

    /**
     * Scoped to the current user's tenant from UserInfoHolder, so it needs a user context on the
     * calling thread, to the accounting period and, when given, to the company; results sorted by
     * voucher number ascending.
     */
    public List<AccountVoucher> listByVoucherNos(List<Long> voucherNos, Long accountingPeriod, Long companyId) {
        RequestBuilder builder = new RequestBuilder()
                .field("voucher_no", ConditionOp.in, voucherNos)
                .field(EntityMeta.BaseVoucher.TENANT_ID.code(), ConditionOp.eq, UserInfoHolder.get().getTenantId())
                .field(EntityMeta.BaseVoucher.ACCOUNTING_PERIOD.code(), ConditionOp.eq, accountingPeriod);
        // When companyId is null the company condition is skipped, so vouchers from every company
        // of the tenant in that period match.
        if (null != companyId) {
            builder.field(EntityMeta.BaseVoucher.COMPANY_ID.code(), ConditionOp.eq, companyId);
        }
        ConditionQueryRequest conditionQueryRequest = builder.sort("voucher_no", "asc").build();
        return entityServiceWrapper.findAllByCondition(EntityEnum.ACCOUNT_VOUCHER, conditionQueryRequest, AccountVoucher::fromOQSMap);
    }

    /**
     * Runs the caller's request unchanged, so the caller decides every condition and the sort
     * order.
     */
    public List<AccountVoucher> findAccountVouchers(ConditionQueryRequest conditionQueryRequest) {
        return entityServiceWrapper.findAllByCondition(EntityEnum.ACCOUNT_VOUCHER, conditionQueryRequest, AccountVoucher::fromOQSMap);
    }

    /**
     * No sort is added, so the order is whatever the wrapper returns.
     */
    public List<AccountVoucher> listByVolumeId(Long volumeId){
        RequestBuilder builder = new RequestBuilder()
                .field("volume_id", ConditionOp.eq, volumeId);
        return entityServiceWrapper.findAllByCondition(EntityEnum.ACCOUNT_VOUCHER, builder.build(), AccountVoucher::fromOQSMap);
    }

    /**
     * Despite the "list" prefix, this returns a single voucher through findOneByCondition;
     * businessType must not be null, because getCode() is called on it.
     */
    public AccountVoucher listByVoucherNoTenantCode(BusinessType businessType, String tenantCode, String voucherNo) {
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder()
                .field("business_type", ConditionOp.eq, businessType.getCode())
                .field("tenant_code", ConditionOp.eq, tenantCode)
                .field("voucher_no", ConditionOp.eq, voucherNo)
                .build();
        return entityServiceWrapper.findOneByCondition(EntityEnum.ACCOUNT_VOUCHER, conditionQueryRequest, AccountVoucher::fromOQSMap);
    }

    /**
     * The tenant is passed in explicitly rather than read from UserInfoHolder, so this lookup does
     * not depend on a user context on the thread.
     */
    public AccountVoucher getByVoucherNo(String voucherNo, Long tenantId){
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder()
            .field("voucher_no", ConditionOp.eq, voucherNo)
            .field("tenant_id", ConditionOp.eq, tenantId)
            .build();
        return entityServiceWrapper.findOneByCondition(EntityEnum.ACCOUNT_VOUCHER, conditionQueryRequest, AccountVoucher::fromOQSMap);
    }


    /**
     * The status argument is compared with the exception_flag field, not with a status field.
     */
    public List<AccountVoucher> listByVolumeIdStatus(Long volumeId,  String status){
        ConditionQueryRequest countCondition = new RequestBuilder()
                .field("volume_id", ConditionOp.eq, volumeId).field("exception_flag", ConditionOp.eq, status).build();
        return entityServiceWrapper.findAllByCondition(EntityEnum.ACCOUNT_VOUCHER, countCondition, AccountVoucher::fromOQSMap);
    }

    /**
     * Same filter as listByVoucherIds, plus an ascending sort on voucher_no.
     */
    public List<AccountVoucher> listByVoucherIdsSortByVoucherno(List<Long> voucherIds){
        ConditionQueryRequest countCondition = new RequestBuilder()
                .field("id", ConditionOp.in, voucherIds).sort("voucher_no", "asc").build();
        return entityServiceWrapper.findAllByCondition(EntityEnum.ACCOUNT_VOUCHER, countCondition, AccountVoucher::fromOQSMap);
    }

    public List<AccountVoucher> listByVoucherIds(List<Long> voucherIds){
        ConditionQueryRequest countCondition = new RequestBuilder()
                .field("id", ConditionOp.in, voucherIds).build();
        return entityServiceWrapper.findAllByCondition(EntityEnum.ACCOUNT_VOUCHER, countCondition, AccountVoucher::fromOQSMap);
    }

    /**
     * Does the same as findAccountVouchers; the fully qualified return type names the same
     * AccountVoucher class that is imported above.
     */
    public List<com.calnelor.elephantarchives.entity.AccountVoucher> listAccountVouchers(ConditionQueryRequest countCondition) {
        return entityServiceWrapper.findAllByCondition(EntityEnum.ACCOUNT_VOUCHER, countCondition,  AccountVoucher::fromOQSMap);
    }

    /**
     * Returns one voucher for the volume through findOneByCondition, whereas listByVolumeId
     * returns every match.
     */
    public AccountVoucher getByVolumeId(Long volumeId) {
        RequestBuilder builder = new RequestBuilder().field("volume_id", ConditionOp.eq, volumeId);
        return entityServiceWrapper.findOneByCondition(EntityEnum.ACCOUNT_VOUCHER, builder.build(), AccountVoucher::fromOQSMap);
    }

    public Long saveVoucher(AccountVoucher entity){
        Map<String, Object> map = entity.toOQSMap();
        // The audit fields are merged after toOQSMap, so any key present in both takes the audit
        // value.
        map.putAll(UCenterTokenUtils.getAddMap());
        // Links are written under relation keys, and only when non-null; a voucher with no volume
        // id is stored with no accountVoucherVolume.id entry at all.
        if(entity.getDirectoryId()!=null){
            map.put("directory_id", entity.getDirectoryId());
        }
        if(entity.getExpandId()!=null){
            map.put("baseVoucherOtoExpand.id", entity.getExpandId());
        }
        if(entity.getVolumeId()!=null){
            map.put("accountVoucherVolume.id", entity.getVolumeId());
        }
        Either<String, Long> either = entityServiceWrapper.create(EntityEnum.ACCOUNT_VOUCHER, map);
        if(either.isRight()){
            // The generated id is written back onto the caller's entity as well as returned.
            entity.setId(either.get());
            return either.get();
        }
        // Reached only when the wrapper reports a Left; its message becomes the exception text.
        throw new ApplicationException(either.getLeft());
    }

    public Integer updateVoucherByIds(List<Long> ids, AccountVoucher entity){
        Map<String, Object> map = entity.toOQSMap();
        // Uses the update audit map instead of the add map; a null link id leaves that key out of
        // the map, exactly as in saveVoucher.
        map.putAll(UCenterTokenUtils.getUpdateMap());
        if(entity.getDirectoryId()!=null){
            map.put("directory_id", entity.getDirectoryId());
        }
        if(entity.getExpandId()!=null){
            map.put("baseVoucherOtoExpand.id", entity.getExpandId());
        }
        if(entity.getVolumeId()!=null){
            map.put("accountVoucherVolume.id", entity.getVolumeId());
        }
        final Either<String, Integer> result = entityServiceWrapper.updateByIds(EntityEnum.ACCOUNT_VOUCHER, ids, map);
        if(result.isRight()){
            return result.get();
        }
        throw new ApplicationException(result.getLeft());
    }

    /**
     * Despite the parameter name, ids holds volume ids: every voucher whose volume_id is in the
     * list is updated through updateBySelective with the same field map.
     */
    public Integer updateVoucherByVolumeIds(List<Long> ids, AccountVoucher entity){
        ConditionQueryRequest countCondition = new RequestBuilder()
                .field("volume_id", ConditionOp.in, ids).build();
        final Map<String, Object> map =entity.toOQSMap();
        map.putAll(UCenterTokenUtils.getUpdateMap());
        if(entity.getDirectoryId()!=null){
            map.put("directory_id", entity.getDirectoryId());
        }
        if(entity.getExpandId()!=null){
            map.put("baseVoucherOtoExpand.id", entity.getExpandId());
        }
        if(entity.getVolumeId()!=null){
            map.put("accountVoucherVolume.id", entity.getVolumeId());
        }
        final Either<String, Integer> result = entityServiceWrapper.updateBySelective(EntityEnum.ACCOUNT_VOUCHER, countCondition, map);
        if(result.isRight()){
            return result.get();
        }
        throw new ApplicationException(result.getLeft());
    }

    /**
     * Issues one deleteOne call per id and sums the counts, so an empty list returns 0; if a later
     * call throws, the calls already made have been issued.
     */
    public Integer deleteVoucherByIds(List<Long> voucherIds){
        return voucherIds.stream().mapToInt(id->entityServiceWrapper.deleteOne(EntityEnum.ACCOUNT_VOUCHER,id))
                .sum();
    }

    /**
     * Bulk form of listByVolumeId; no sort is applied.
     */
    public List<AccountVoucher> listByVolumeIds(List<Long> volumeIds){
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder()
                .field("volume_id", ConditionOp.in, volumeIds)
                .build();
        return entityServiceWrapper.findAllByCondition(EntityEnum.ACCOUNT_VOUCHER, conditionQueryRequest, AccountVoucher::fromOQSMap);
    }

}
