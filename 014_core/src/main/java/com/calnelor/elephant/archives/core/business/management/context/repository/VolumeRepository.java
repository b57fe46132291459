/*
 * Reads and writes volume records through an entity service: each method builds a condition chain
 * with RequestBuilder and passes it to EntityServiceWrapper, or uses PlainEntityServiceWrapper to
 * look up the entity class by name. Every query except findVolumeByIds adds a deleted=false
 * condition, so soft-deleted volumes stay hidden, and deleteVolumeByIds soft-deletes by setting
 * that same flag. Results come back as raw field maps, as Volume via fromOQSMap, or as
 * VolumeEntity via ToMapConverter. Writes get an Either from the wrapper, and each method handles
 * failure its own way: it returns 0, throws UltramanException or ApplicationException, or ignores
 * the result. The class keeps no state besides the two wrappers injected through the constructor.
 */
package com.calnelor.elephant.archives.core.business.management.context.repository;

import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.entity.VolumeEntity;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.foundation.exception.ApplicationException;
import com.calnelor.elephant.archives.core.business.util.DateUtil;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephant.archives.core.business.util.ToMapConverter;
import com.calnelor.elephant.archives.core.business.util.UCenterTokenUtils;
import com.calnelor.elephant.basecommon.exception.UltramanException;
import com.calnelor.elephantarchives.dict.BusinessType;
import com.calnelor.elephantarchives.dict.CustodyType;
import com.calnelor.elephantarchives.dict.ExamineStatus;
import com.calnelor.elephantarchives.dict.VolumeStorageStatus;
import com.calnelor.elephantarchives.entity.Volume;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.control.Either;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Repository;

/**
 * 档案卷存储.
 *
 */
@Repository
public class VolumeRepository {

    /**
     * Declared but never written to by any method shown here.
     */
    private static final Logger log = LoggerFactory.getLogger(VolumeRepository.class);
    /**
     * Used only to resolve the entity class named "volume" for the two methods that query by
     * IEntityClass.
     */
    private final PlainEntityServiceWrapper plainEntityServiceWrapper;
    /**
     * Carries every query, count, create and update in this class.
     */
    private final EntityServiceWrapper entityServiceWrapper;

    /**
     * Finds inbound-custody, non-deleted volumes that match both the id set and the org set. A
     * volume must satisfy both `in` conditions, so an id outside orgIds is dropped.
     */
    public List<Map<String, Object>> findAppraisalVolumeByIds(Collection<Long> volumeIds, Set<Long> orgIds
            , VolumeStorageStatus storageStatus) {
        final RequestBuilder request = new RequestBuilder()
                .field("id", ConditionOp.in, volumeIds)
                .field("org_id", ConditionOp.in, orgIds)
                .field("custody_type", ConditionOp.eq, CustodyType.INBOUND.getCode())
                .field(EntityMeta.Volume.DELETED.code(), ConditionOp.eq, false);
        // A null storageStatus adds no status condition, so volumes in any storage status match.
        if (null != storageStatus) {
             request.field("status", ConditionOp.eq, storageStatus.getCode());
        }
        return entityServiceWrapper.findAllByCondition(
                EntityEnum.VOLUME,
                request.build()
        );
    }

    public Map<String, Object> findVolumeInfoById(Long volumeId) {
        // Resolves the class by the literal name "volume" instead of EntityEnum.VOLUME, then
        // queries through the IEntityClass overload.
        IEntityClass entityClass = plainEntityServiceWrapper.getEntityClass("volume");
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder()
                .field("id", ConditionOp.eq, volumeId)
                .field(EntityMeta.Volume.DELETED.code(), ConditionOp.eq, false)
                .build();
        // Expects at most one record, since the match is on id together with the not-deleted flag.
        return entityServiceWrapper.findByConditionByOne(entityClass, conditionQueryRequest);
    }

    /**
     * Matches only on the approval flow number, so the wrapper's findOneByCondition decides what
     * happens when several volumes share it.
     */
    public Map<String, Object> findOneVolumeByApprovalFlowNo(String approvalFlowNo) {
        final RequestBuilder builder =
                new RequestBuilder().field("approval_flow_no", ConditionOp.eq, approvalFlowNo)
                        .field(EntityMeta.Volume.DELETED.code(), ConditionOp.eq, false);
        return entityServiceWrapper.findOneByCondition(EntityEnum.VOLUME, builder.build());
    }

    /**
     * Same lookup as findOneVolumeByApprovalFlowNo, but volumes whose business_type equals
     * BusinessType._1 are excluded through the `ne` condition.
     */
    public Map<String, Object> findUnVoucherVolumeByFlowNo(String approvalFlowNo) {
        final RequestBuilder request = new RequestBuilder()
                .field("approval_flow_no", ConditionOp.eq, approvalFlowNo)
                .field("business_type", ConditionOp.ne, BusinessType._1.getCode())
                .field(EntityMeta.Volume.DELETED.code(), ConditionOp.eq, false);
        return entityServiceWrapper.findOneByCondition(EntityEnum.VOLUME, request.build());
    }

    /**
     * A null examineStatus skips the approval_status condition, so a volume in any approval state
     * can be returned.
     */
    public Map<String, Object> findUnVoucherVolumeByBusinessKey(String businessKey, ExamineStatus examineStatus) {
        final RequestBuilder builder =
                new RequestBuilder().field("approval_business_key", ConditionOp.eq, businessKey)
                        .field("business_type", ConditionOp.ne, BusinessType._1.getCode())
                        .field(EntityMeta.Volume.DELETED.code(), ConditionOp.eq, false);
        if (null != examineStatus) {
            builder.field("approval_status", ConditionOp.eq, examineStatus.getCode());
        }
        return entityServiceWrapper.findOneByCondition(EntityEnum.VOLUME, builder.build());
    }

    /**
     * status must be non-null: unlike findUnVoucherVolumeByBusinessKey, it is read
     * unconditionally, and a null status throws NullPointerException at getCode().
     */
    public List<Map<String, Object>> findUnVoucherVolumeByIds(List<Long> ids, ExamineStatus status) {
        final RequestBuilder request = new RequestBuilder()
                .field("id", ConditionOp.in, ids)
                .field("approval_status", ConditionOp.eq, status.getCode())
                .field("business_type", ConditionOp.ne, BusinessType._1.getCode())
                .field(EntityMeta.Volume.DELETED.code(), ConditionOp.eq, false);
        return entityServiceWrapper.findAllByCondition(EntityEnum.VOLUME, request.build());
    }

    /**
     * The period comes first and the companyId second, the reverse of the field order in the
     * conditions.
     */
    public Integer countByCompanyIdAndPeriod(Long period, Long companyId) {
        IEntityClass entityClass = plainEntityServiceWrapper.getEntityClass("volume");
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder()
                .field(EntityMeta.Volume.COMPANY_ID.code(), ConditionOp.eq, companyId)
                .field(EntityMeta.Volume.ACCOUNTING_PERIOD.code(), ConditionOp.eq, period)
                .field(EntityMeta.Volume.DELETED.code(), ConditionOp.eq, false)
                .build();
        return entityServiceWrapper.count(entityClass, conditionQueryRequest);
    }

    /**
     * businessType must be non-null because getCode() is called on it. Each returned map is turned
     * into a Volume.
     */
    public List<Volume> findVolumes(Long period, Long companyId, BusinessType businessType) {
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder()
                .field(EntityMeta.Volume.COMPANY_ID.code(), ConditionOp.eq, companyId)
                .field(EntityMeta.Volume.ACCOUNTING_PERIOD.code(), ConditionOp.eq, period)
                .field(EntityMeta.Volume.BUSINESS_TYPE.code(), ConditionOp.eq, businessType.getCode())
                .field(EntityMeta.Volume.DELETED.code(), ConditionOp.eq, false)
                .build();
        return entityServiceWrapper.findAllByCondition(EntityEnum.VOLUME, conditionQueryRequest).stream()
                .map(Volume::fromOQSMap).collect(Collectors.toList());
    }


    /**
     * Any failure from the map-based insert is collapsed to 0 and its message is dropped, so
     * callers must treat 0 as "not created".
     */
    public Long insertVolume(Volume volume) {
        Map<String, Object> stringObjectMap = volume.toOQSMap();
        Either<String, Long> longs = insertVolume(stringObjectMap);
        return longs.isLeft() ? Long.valueOf(0L) : longs.get();
    }

    /**
     * Unlike the Volume overload, this one throws UltramanException carrying the Left message from
     * the create call.
     */
    public Long insertVolume(VolumeEntity volumeEntity) {
        Map<String, Object> volumeMap = ToMapConverter.entity2map(volumeEntity);
        Either<String, Long> either = insertVolume(volumeMap);
        return either.getOrElseThrow(message -> new UltramanException(message));
    }

    /**
     * Merges the fields from UCenterTokenUtils.getAddMap into the caller's map before creating the
     * volume. putAll overwrites any key the caller already set with the same name, and the passed
     * map is changed in place.
     */
    public Either<String, Long> insertVolume(Map<String, Object> volumeMap) {
        Map<String, Object> addMap = UCenterTokenUtils.getAddMap();
        volumeMap.putAll(addMap);
        return entityServiceWrapper.create(EntityEnum.VOLUME, volumeMap);
    }

    /**
     * Soft delete: sets deleted=true on every volume whose id is in the list. No deleted=false
     * condition is added, so volumes that are already deleted are matched again.
     */
    public Integer deleteVolumeByIds(List<Long> okUnfoldVolumeIds) {
        RequestBuilder builder = new RequestBuilder().field("id", ConditionOp.in, okUnfoldVolumeIds);
        Map<String, Object> map = new HashMap<>();
        map.put(EntityMeta.Volume.DELETED.code(), true);
        // The Right value is returned as the update count. A Left message is turned into an
        // ApplicationException and thrown.
        return entityServiceWrapper.updateBySelective(EntityEnum.VOLUME, builder.build(), map)
                .getOrElseThrow(ApplicationException::new);
    }

    /**
     * Updates the record keyed by volumeEntity.getId() with every field ToMapConverter produces
     * from the entity. A Left result is thrown as UltramanException.
     */
    public Integer updateVolume(VolumeEntity volumeEntity) {
        Map<String, Object> volumeMap = ToMapConverter.entity2map(volumeEntity);
        Either<String, Integer> either = entityServiceWrapper.updateById(EntityEnum.VOLUME, volumeEntity.getId(), volumeMap);
        return either.getOrElseThrow(message -> new UltramanException(message));
    }

    /**
     * Returns the full volume records for the period and company, not a count, in ascending order
     * of the voucher max number.
     */
    public List<Map<String, Object>> countVolumeInfoByPeriodAndCompanyId(Long accountingPeriod, Long companyId) {
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder()
                .field(EntityMeta.Volume.ACCOUNTING_PERIOD.code(), ConditionOp.eq, accountingPeriod)
                .field(EntityMeta.Volume.COMPANY_ID.code(), ConditionOp.eq, companyId)
                .field(EntityMeta.Volume.DELETED.code(), ConditionOp.eq, false)
                .sort(EntityMeta.Volume.VOUCHER_MAX_NO.code(), "asc")
                .build();

        return entityServiceWrapper.findAllByCondition(EntityEnum.VOLUME, conditionQueryRequest);
    }

    /**
     * Unlike findVolumeByIds, this excludes soft-deleted volumes and returns raw maps.
     */
    public List<Map<String, Object>> findVolumeInfoByIds(List<Long> volumeIds) {
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder()
                .field(EntityMeta.Volume.ID.code(), ConditionOp.in, volumeIds)
                .field(EntityMeta.Volume.DELETED.code(), ConditionOp.eq, false)
                .build();

        return entityServiceWrapper.findAllByCondition(EntityEnum.VOLUME, conditionQueryRequest);
    }

    /**
     * Has no deleted=false condition, so soft-deleted volumes are returned too. The varargs fields
     * go to item(...), and the wrapper maps each row through Volume::fromOQSMap.
     */
    public List<Volume> findVolumeByIds(Collection<Long> volumeIds, String... fields) {
        return entityServiceWrapper
                .findAllByCondition(
                        EntityEnum.VOLUME,
                        new RequestBuilder()
                                .field(EntityMeta.Volume.ID.code(), ConditionOp.in, volumeIds)
                                .item(fields)
                                .build(),
                        Volume::fromOQSMap
                );
    }

    /**
     * accountingPeriod is a LocalDateTime here, and DateUtil.asTimeMils converts it to
     * milliseconds for the condition, whereas the other period methods take the value as a Long.
     * companyId is passed through untyped.
     */
    public Integer countByVolumeOderAndPeriod(Long volumeOder, LocalDateTime accountingPeriod, Long tenantId,
                                              Object companyId) {
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder()
                .field(EntityMeta.Volume.VOLUME_ORDER.code(), ConditionOp.eq, volumeOder)
                .field(EntityMeta.Volume.ACCOUNTING_PERIOD.code(), ConditionOp.eq, DateUtil.asTimeMils(accountingPeriod))
                .field(EntityMeta.Volume.TENANT_ID.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.Volume.COMPANY_ID.code(), ConditionOp.eq, companyId)
                .field(EntityMeta.Volume.DELETED.code(), ConditionOp.eq, false)
                .build();
        return entityServiceWrapper.countByEntityEnum(EntityEnum.VOLUME, conditionQueryRequest);
    }

    @Async
    public void updateCountByPeriodAndCompanyId(Long accountingPeriod, Long companyId, Long count) {
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder()
                .field(EntityMeta.Volume.ACCOUNTING_PERIOD.code(), ConditionOp.eq, accountingPeriod)
                .field(EntityMeta.Volume.COMPANY_ID.code(), ConditionOp.eq, companyId)
                .field(EntityMeta.Volume.DELETED.code(), ConditionOp.eq, false)
                .build();
        // Sized for the single volume_count entry. updateBySelective writes only this field.
        HashMap<String, Object> info = Maps.newHashMapWithExpectedSize(1);
        // Every non-deleted volume of that period and company gets the same count value.
        info.put(EntityMeta.Volume.VOLUME_COUNT.code(), count);
        entityServiceWrapper.updateBySelective(EntityEnum.VOLUME, conditionQueryRequest, info);
    }

    /**
     * ge_le takes both bounds. For example, with startDate=100 and endDate=200, a volume whose
     * start_date is 150 matches and one starting at 250 does not. The end date is not checked.
     */
    public List<Map<String, Object>> queryUnVoucherByOrgIdTypeStartPeriod(Long companyId, String archiveType, Long startDate, Long endDate) {
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder()
                .field(EntityMeta.Volume.COMPANY_ID.code(), ConditionOp.eq, companyId)
                .field(EntityMeta.Volume.CONFIG_ARCHIVE_TYPE_NO.code(), ConditionOp.eq, archiveType)
                .field(EntityMeta.Volume.START_DATE.code(), ConditionOp.ge_le, startDate, endDate)
                .field(EntityMeta.Volume.DELETED.code(), ConditionOp.eq, false)
                .build();
        return entityServiceWrapper.findAllByCondition(EntityEnum.VOLUME, conditionQueryRequest);
    }

    /**
     * The same window as queryUnVoucherByOrgIdTypeStartPeriod, applied to end_date instead of
     * start_date.
     */
    public List<Map<String, Object>> queryUnVoucherByOrgIdTypeEndPeriod(Long companyId, String archiveType, Long startDate, Long endDate) {
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder()
                .field(EntityMeta.Volume.COMPANY_ID.code(), ConditionOp.eq, companyId)
                .field(EntityMeta.Volume.CONFIG_ARCHIVE_TYPE_NO.code(), ConditionOp.eq, archiveType)
                .field(EntityMeta.Volume.END_DATE.code(), ConditionOp.ge_le, startDate, endDate)
                .field(EntityMeta.Volume.DELETED.code(), ConditionOp.eq, false)
                .build();
        return entityServiceWrapper.findAllByCondition(EntityEnum.VOLUME, conditionQueryRequest);
    }

    /**
     * Matches volumes whose range covers the date (start_date ≤ date ≤ end_date). For example,
     * with date=150, a volume from 100 to 200 matches and one from 160 to 200 does not.
     */
    public List<Map<String, Object>> queryUnVoucherByOrgIdTypePeriod(Long companyId, String archiveType, Long date) {
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder()
                .field(EntityMeta.Volume.COMPANY_ID.code(), ConditionOp.eq, companyId)
                .field(EntityMeta.Volume.CONFIG_ARCHIVE_TYPE_NO.code(), ConditionOp.eq, archiveType)
                .field(EntityMeta.Volume.START_DATE.code(), ConditionOp.le, date)
                .field(EntityMeta.Volume.END_DATE.code(), ConditionOp.ge, date)
                .field(EntityMeta.Volume.DELETED.code(), ConditionOp.eq, false)
                .build();
        return entityServiceWrapper.findAllByCondition(EntityEnum.VOLUME, conditionQueryRequest);
    }

    /**
     * Only volumes in storage status _2 at this location are returned.
     */
    public List<VolumeEntity> queryVolumeByLocationId(Long locationId) {
        RequestBuilder builder = new RequestBuilder()
                .field(EntityMeta.Volume.LOCATION_ID.code(), ConditionOp.eq, locationId)
                .field(EntityMeta.Volume.STATUS.code(), ConditionOp.eq, VolumeStorageStatus._2.getCode())
                .field(EntityMeta.Volume.DELETED.code(), ConditionOp.eq, false);
        // Each returned map is converted into a VolumeEntity by ToMapConverter.map2entity.
        return ToMapConverter.map2entity(entityServiceWrapper.findAllByCondition(EntityEnum.VOLUME, builder.build()), VolumeEntity.class);
    }

    /**
     * Looks up non-deleted volumes whose volume number is in the given list.
     */
    public List<VolumeEntity> queryVolumeByVolumeNo(List<String> list) {
        RequestBuilder builder = new RequestBuilder()
                .field(EntityMeta.Volume.VOLUME_NO.code(), ConditionOp.in, list)
                .field(EntityMeta.Volume.DELETED.code(), ConditionOp.eq, false);
        return ToMapConverter.map2entity(entityServiceWrapper.findAllByCondition(EntityEnum.VOLUME, builder.build()), VolumeEntity.class);
    }

    /**
     * Both wrappers are supplied by Spring through constructor injection and stored in final
     * fields.
     */
    public VolumeRepository(PlainEntityServiceWrapper plainEntityServiceWrapper,
                            EntityServiceWrapper entityServiceWrapper) {
        this.plainEntityServiceWrapper = plainEntityServiceWrapper;
        this.entityServiceWrapper = entityServiceWrapper;
    }
}
