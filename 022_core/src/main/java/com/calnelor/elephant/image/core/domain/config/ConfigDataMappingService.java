package com.calnelor.elephant.image.core.domain.config;

import com.calnelor.elephant.image.core.repository.model.ConfigDataMappingEntity;
import com.calnelor.elephant.image.core.repository.model.ConfigDataMappingItemEntity;

import java.util.List;

/**
 * <p>
 * functional describe：数据映射配置接口
 * </p>
 */
public interface ConfigDataMappingService {

    /** 能否新增数据配置映射 */
    public boolean canSave(ConfigDataMappingEntity entity);

    /** 能否新增数据配置映射明细 */
    public boolean canSave(ConfigDataMappingItemEntity entity);

    /** 根据关联业务类型、租户查找数据映射配置 */
    public ConfigDataMappingEntity selectByTenantIdAndDocumentType(Long tenantId, String documentType);

    /** 查找数据映射配置详情 */
    public List<ConfigDataMappingItemEntity> selectConfigDataMappingItems(Long configDataMappingId);

    /** 修改数据映射 */
    public boolean updateConfigDataMapping(ConfigDataMappingEntity entity);
}
