/*
 * Writes and reads volume operation log records through EntityServiceWrapper. Inserting converts
 * the entity to a map, merges in the fields from UCenterTokenUtils.getAddMap and creates the
 * record. The two readers both query by volume id but differ in sort order and in returning
 * entities or raw maps.
 */
package com.calnelor.elephant.archives.core.business.management.context.repository;

import com.calnelor.elephant.archives.core.business.entity.VolumeOperateLogEntity;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephant.archives.core.business.util.ToMapConverter;
import com.calnelor.elephant.archives.core.business.util.UCenterTokenUtils;
import com.calnelor.elephant.basecommon.exception.UltramanException;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * 卷操作日志仓储.
 *
 */
@Repository
@Deprecated
public class VolumeOperateLogRepository {

    private final EntityServiceWrapper entityServiceWrapper;

    /**
     * putAll lets any key from getAddMap overwrite the same key taken from the entity, so those
     * fields come from the token utility rather than from the caller.
     */
    public Long insertLog(VolumeOperateLogEntity entity) {
        Map<String, Object> stringObjectMap = ToMapConverter.entity2map(entity);

        Map<String, Object> addMap = UCenterTokenUtils.getAddMap();
        stringObjectMap.putAll(addMap);

        return insertLog(stringObjectMap);
    }

    /**
     * Resolves the entity class from the metadata code, then creates the record. A Left message is
     * rethrown as UltramanException, and a Right carries the returned id.
     */
    private Long insertLog(Map<String, Object> volumeMap) {
        IEntityClass entityClass = entityServiceWrapper.getEntityClass(EntityMeta.VolumeOperateLog.code());
        Either<String, Long> longs = entityServiceWrapper.create(entityClass, volumeMap);
        return longs.getOrElseThrow(message -> new UltramanException(message));
    }


    /**
     * The sort field and direction come straight from the caller and are passed to
     * RequestBuilder.sort without checks.
     */
    public List<VolumeOperateLogEntity> findOperateLogByVolumeId(Long volumeId, String orderField, String order) {
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder()
                .field(EntityMeta.VolumeOperateLog.VOLUME_ID.code(), ConditionOp.eq, volumeId)
                .sort(orderField, order)
                .build();
        IEntityClass entityClass = entityServiceWrapper.getEntityClass(EntityMeta.VolumeOperateLog.code());
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityServiceWrapper.findByCondition(entityClass, conditionQueryRequest);

        // A Left result holds an error message and is rethrown. Otherwise the second element of
        // the tuple holds the row maps, which map2entity converts to log entities.
        if(either.isLeft()){
            throw new UltramanException(either.getLeft());
        }

        return ToMapConverter.map2entity(either.get()._2, VolumeOperateLogEntity.class);
    }

    /**
     * Unlike the entity-returning reader, this one fixes ascending update-time order and uses the
     * EntityEnum-based findAllByCondition. It returns the rows as raw maps.
     */
    public List<Map<String, Object>> findVolumeOperateLogs(Long volumeId) {
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder()
                .field(EntityMeta.VolumeOperateLog.VOLUME_ID.code(), ConditionOp.eq, volumeId)
                .sort(EntityMeta.VolumeOperateLog.UPDATE_TIME.code(), "asc")
                .build();

        return entityServiceWrapper.findAllByCondition(EntityEnum.VOLUME_OPERATE_LOG, conditionQueryRequest);
    }

    public VolumeOperateLogRepository(EntityServiceWrapper entityServiceWrapper) {
        this.entityServiceWrapper = entityServiceWrapper;
    }
}
