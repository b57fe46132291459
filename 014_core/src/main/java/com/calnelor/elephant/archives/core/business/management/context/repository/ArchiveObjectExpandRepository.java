/*
 * Saves and reads extension records of type ARCHIVE_OBJECT_EXPAND that belong to archive entities,
 * and keeps the link as a field on the archive whose name comes from
 * ArchivesTypeEnum.fromArchiveObjectExpandWithEntityEnum. The private saveOrUpdate creates when
 * the entity has no id and otherwise updates by id, returning the key either way. The public
 * overloads find the existing expand id in a stored archive map, loaded through ArchiveRepository,
 * or in an entity's ext map. A newly created id is then written back to the archive record or into
 * ext so that later calls update instead of creating again.
 */
package com.calnelor.elephant.archives.core.business.management.context.repository;

import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.map.MapUtil;

import com.calnelor.elephant.archives.core.business.entity.ArchiveObjectExpandEntity;
import com.calnelor.elephant.archives.core.business.entity.BaseEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.foundation.exception.ApplicationException;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephant.archives.core.business.util.ToMapConverter;
import com.calnelor.elephant.archives.core.business.util.UCenterTokenUtils;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Repository;

@RequiredArgsConstructor
@Repository
public class ArchiveObjectExpandRepository {

    private final EntityServiceWrapper entityServiceWrapper;
    private final ArchiveRepository archiveRepository;

    public List<ArchiveObjectExpandEntity> queryByArchiveIds(List<Long> archiveIds) {
        ConditionQueryRequest conditionQueryRequest =
                new RequestBuilder().field(EntityMeta.ArchiveObjectExpand.ENTITY_ID.code(),
                        ConditionOp.in, archiveIds).build();

        // The raw maps for every archive id in the list are converted to entities in one
        // ToMapConverter call.
        return ToMapConverter.map2entity(entityServiceWrapper.findAllByCondition(EntityEnum.ARCHIVE_OBJECT_EXPAND, conditionQueryRequest), ArchiveObjectExpandEntity.class);
    }

    public ArchiveObjectExpandEntity queryByArchiveId(Long archiveId) {
        ConditionQueryRequest conditionQueryRequest =
                new RequestBuilder().field(EntityMeta.ArchiveObjectExpand.ENTITY_ID.code(),
                        ConditionOp.eq, archiveId).build();
        return ToMapConverter.map2entity(entityServiceWrapper.findOneByCondition(EntityEnum.ARCHIVE_OBJECT_EXPAND, conditionQueryRequest), ArchiveObjectExpandEntity.class);
    }

    public ArchiveObjectExpandEntity queryByExpandId(Long id) {
        // A Left from findOne is turned into a runtime exception by hutool's
        // ExceptionUtil.wrapRuntime, so a failed lookup throws instead of returning null.
        return ToMapConverter.map2entity(entityServiceWrapper.findOne(EntityEnum.ARCHIVE_OBJECT_EXPAND, id).getOrElseThrow(ExceptionUtil::wrapRuntime), ArchiveObjectExpandEntity.class);
    }

    /**
     * 保存编辑流程拓展定制字段, 返回主键
     */
    private long saveOrUpdate(ArchiveObjectExpandEntity entity) {
        final Map<String, Object> map = (ToMapConverter.entity2map(entity));
        map.putAll(UCenterTokenUtils.getUpdateMap());
        // A null id is the only signal for create; any set id takes the update path.
        if(entity.getId() == null){
          return entityServiceWrapper.create(EntityEnum.ARCHIVE_OBJECT_EXPAND, map).getOrElseThrow(ExceptionUtil::wrapRuntime);
        }else{
            // An update count below 1 means no record had that id, which is raised with the id in
            // the message.
            if (entityServiceWrapper.updateById(EntityEnum.ARCHIVE_OBJECT_EXPAND, entity.getId(), map).getOrElseThrow(ExceptionUtil::wrapRuntime) < 1) {
                throw new ApplicationException("更新失败！" + entity.getId());
            }
        }
        return entity.getId();
    }


    public void saveOrUpdate(Map<String, Object> archiveMap, ArchiveObjectExpandEntity entity, EntityEnum entityEnum) {
        // The owner's entity id is required because it is the record the link field is written
        // back to.
        Assert.notNull(entity.getEntityId(), () -> new ApplicationException("id不能为空！"));
        String field = ArchivesTypeEnum.fromArchiveObjectExpandWithEntityEnum(entityEnum);
        // The expand id is read from the archive's link field; null means no extension exists yet,
        // so the private saveOrUpdate creates one.
        Long expandId = CommonTools.getLong(archiveMap.get(field));
        entity.setId(expandId);
        // The data object type code is set on both create and update, from the type resolved from
        // entityEnum.
        entity.setDataObjectType(ArchivesTypeEnum.fromEntityType(entityEnum).getArchivesType().getCode());
        long id = saveOrUpdate(entity);
        // Only after a create is the new id stored on the archive. For example, archive 10 with an
        // empty link field gets an extension with id 55, and then archive 10's field is set to 55.
        if (expandId == null) {
            entityServiceWrapper.updateById(entityEnum, entity.getEntityId(), MapUtil.of(field, id));
        }
    }

    public void saveOrUpdate(ArchiveObjectExpandEntity entity, EntityEnum entityEnum) {
        Assert.notNull(entity.getEntityId(), () -> new ApplicationException("id不能为空！"));
        // Loads the archive record so its link field can be read; a null or empty map is rejected
        // before any write.
        Map<String, Object> archiveMap = archiveRepository.getArchive(entity.getEntityId(), entityEnum);
        Assert.notEmpty(archiveMap, () -> new ApplicationException("未查询到数据"));
        saveOrUpdate(archiveMap, entity, entityEnum);
    }

    /**
     * This overload takes the link from archiveEntity's ext instead of the stored record and does
     * not update the archive record itself, only ext.
     */
    public <T extends BaseEntity> Long saveOrUpdate(ArchiveObjectExpandEntity entity, EntityEnum entityEnum, T archiveEntity) {
        final Map<String, Object> ext = archiveEntity.getExt();

        final Map<String, Object> archiveMap = archiveEntity.toOQSMap();
        final String field = ArchivesTypeEnum.fromArchiveObjectExpandWithEntityEnum(entityEnum);
        Long expandId = CommonTools.getLong(ext.get(field));
        // On create, the owner id comes from the "id" key of the archive's OQS map and the type
        // code is set; on update only the expand id is set.
        if (expandId == null) {
            Long entityId = CommonTools.getLong(archiveMap.get("id"));
            entity.setEntityId(entityId);
            entity.setDataObjectType(ArchivesTypeEnum.fromEntityType(entityEnum).getArchivesType().getCode());
        } else {
            entity.setId(expandId);
        }
        expandId = saveOrUpdate(entity);
        // The resulting id is put into ext under the link field, for a new or an existing
        // extension alike.
        ext.put(field, expandId);
        return expandId;
    }
}
