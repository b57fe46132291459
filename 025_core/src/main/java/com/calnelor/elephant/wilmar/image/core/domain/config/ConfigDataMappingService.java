package com.calnelor.elephant.wilmar.image.core.domain.config;

import com.calnelor.elephant.wilmar.image.core.repository.model.ConfigDataMappingEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.ConfigDataMappingItemEntity;

import java.util.List;

/**
 * Service for tenant data-mapping configuration, with a header record per tenant or default plus
 * item records keyed by mapping id and meta field. Implementations may cache lookups, so edits
 * made by other paths can stay unseen until eviction.
 */
public interface ConfigDataMappingService {

    /**
     * 是否可以保存数据
     * @param entity 数据
     * @return Boolean
     */
    boolean canSave(ConfigDataMappingEntity entity);

    /**
     * 是否可以保存数据
     * @param entity 数据
     * @return Boolean
     */
    boolean canSave(ConfigDataMappingItemEntity entity);

    /**
     * 根据租户编号和单据类型查询数据
     * @param tenantId 租户编号
     * @param documentType 单据类型
     * @return configDataMappingEntity
     */
    ConfigDataMappingEntity selectByTenantIdAndDocumentType(Long tenantId, String documentType);

    /**
     * 查询数据映射项
     * @param configDataMappingId 数据映射编号
     * @return List of configDataMappingItemEntity
     */
    List<ConfigDataMappingItemEntity> selectConfigDataMappingItems(Long configDataMappingId);

    /**
     * 更新数据映射主表数据
     * @param entity 数据映射主表数据
     * @return boolean
     */
    boolean updateConfigDataMapping(ConfigDataMappingEntity entity);
}
