/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.service.impl;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.service.EntityService;
import com.calnelor.ultraman.oqsengine.sdk.service.EntityServiceEx;
import com.calnelor.ultraman.oqsengine.sdk.store.repository.DictRepository;
import com.calnelor.ultraman.oqsengine.sdk.store.repository.MetadataRepository;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.DictItem;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.UltPageBoItem;

import io.vavr.control.Either;

import java.util.List;
import java.util.Map;

/** Dictionaries, page settings and parent-child lookups. */
public class EntityServiceExImpl implements EntityServiceEx {

    private final EntityService entityService;
    private final MetadataRepository metadata;
    private final DictRepository dicts;

    public EntityServiceExImpl(EntityService entityService, MetadataRepository metadata, DictRepository dicts) {
        this.entityService = entityService;
        this.metadata = metadata;
        this.dicts = dicts;
    }

    @Override
    public List<DictItem> findDictItems(String enumId, String enumCode) {
        return dicts.findById(enumId, enumCode);
    }

    @Override
    public List<DictItem> findDictItemsByCode(String code, String enumCode) {
        return dicts.findByCode(code, enumCode);
    }

    /** The entity classes shown on a page (the tenant sees the application's settings). */
    @Override
    public List<UltPageBoItem> findPageBos(String pageCode, String tenantCode) {
        return metadata.findPageBos(pageCode);
    }

    /** A child entity shares its parent's id, so the child part of parent entity parentId. */
    @Override
    public Either<String, Map<String, Object>> findOneByParentId(IEntityClass entityClass, IEntityClass parentEntityClass, long parentId) {
        return entityService.findOne(entityClass, parentId);
    }
}
