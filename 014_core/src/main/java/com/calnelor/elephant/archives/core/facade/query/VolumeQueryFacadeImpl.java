/*
 * Most methods forward to VolumeService with their arguments unchanged. The two typed lookups go
 * straight to the entity service instead. findById fetches one VOLUME row by id, and findByNos
 * runs a condition query on volume number. Both turn each row into a Volume with
 * Volume.fromOQSMap.
 */
package com.calnelor.elephant.archives.core.facade.query;

import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.management.context.service.VolumeService;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephant.archives.core.facade.dto.ArchiveImageDto;
import com.calnelor.elephantarchives.entity.Volume;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.control.Either;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class VolumeQueryFacadeImpl implements VolumeQueryFacade {

    private final VolumeService volumeService;

    private final EntityServiceWrapper entityServiceWrapper;

    @Override
    public List<Map<String, Object>> listVolume(Collection<Long> ids) {
        return volumeService.listVolume(ids);
    }

    @Override
    public Integer countVolume(List<Long> ids) {
        return volumeService.countVolume(ids);
    }

    @Override
    public List<Map<String, Object>> listVolumeByNos(Collection<String> nos) {
        return volumeService.listVolumeByNos(nos);
    }

    @Override
    public Long isVolumeVoucherNoBreak(List<Long> ids, List<Map<String, Object>> vouchers) {
        // The arguments are forwarded in order: the id list is VolumeService's first argument and
        // the row list its second.
        return volumeService.isVolumeVoucherNoBreak(ids, vouchers);
    }

    @Override
    public List<ArchiveImageDto> listVolumeDetail(Long entityId, String queryType) {
        return this.volumeService.listVolumeDetail(entityId, queryType);
    }

    @Override
    public List<ArchiveImageDto> queryVolumeInfo(Long tenantCode, ArchivesTypeEnum volumeNo, String volumeName, String keyType) {
        return this.volumeService.queryVolumeInfo(tenantCode, volumeNo, volumeName, keyType);
    }

    @Override
    public Volume findById(long id) {
        Either<String, Map<String, Object>> one = entityServiceWrapper.findOne(EntityEnum.VOLUME, id);
        // A Right row is converted by Volume.fromOQSMap; one.get() there returns the same map as
        // the lambda argument. A Left result yields null, so callers must check for it.
        return one.map(map -> Volume.fromOQSMap(one.get())).getOrNull();
    }

    @Override
    public List<Volume> findByNos(List<String> volumeNos) {
        // Matches any volume whose number is in the list and whose deleted flag is false, so
        // deleted volumes are left out even when their numbers are requested.
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder().field(EntityMeta.Volume.VOLUME_NO.code(), ConditionOp.in, volumeNos)
                .field(EntityMeta.Volume.DELETED.code(), ConditionOp.eq, false).build();
        // Each matching row is mapped with Volume::fromOQSMap into the returned list.
        return entityServiceWrapper.findAllByCondition(EntityEnum.VOLUME, conditionQueryRequest, Volume::fromOQSMap);
    }

    public VolumeQueryFacadeImpl(VolumeService volumeService, EntityServiceWrapper entityServiceWrapper) {
        this.volumeService = volumeService;
        this.entityServiceWrapper = entityServiceWrapper;
    }
}
