/*
 * Resolves a tenant's system configuration in three steps: an enabled record for that tenant, then
 * an enabled record flagged as default, then the static settings from SystemConfigSettings.
 * getConfigSetting results are cached in config_system_info per tenant. getConfigSettings reaches
 * that method through the Spring bean so that the cache applies.
 */
package com.calnelor.elephant.archives.core.business.management.context.repository;

import com.calnelor.elephant.archives.core.business.convert.Converter;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.infrastructure.config.properties.SystemConfigSettings;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.SystemConfig;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.SpringContextUtils;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephantarchives.dict.UniteIsEnable;
import com.calnelor.elephantarchives.entity.ConfigSettings;
import com.calnelor.ultraman.oqsengine.sdk.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Repository;

@Repository
public class SystemConfigRepository {
    private final static Logger log = LoggerFactory.getLogger(SystemConfigRepository.class);
    private final SystemConfigSettings systemConfigSettings;
    private final EntityServiceWrapper entityServiceWrapper;
    private final Converter converter;

    public List<SystemConfig> getConfigSettings(Long tenant) {
        // Calling getConfigSetting on this would bypass the Spring proxy, and with it the
        // @Cacheable lookup. Fetching the bean from the context routes the call through the proxy.
        SystemConfigRepository systemConfigRepository = SpringContextUtils.getBean(SystemConfigRepository.class);
        return Collections.singletonList(systemConfigRepository.getConfigSetting(tenant));
    }

    /**
     * The cache key is the tenant argument. A null result is not stored, so a later call queries
     * again.
     */
    @Cacheable(value = "config_system_info", unless = "#result == null ")
    public SystemConfig getConfigSetting(Long tenant) {
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("tenant", ConditionOp.eq, tenant)
                .field("enable", ConditionOp.eq, UniteIsEnable._1.getCode())
                .build();
        Map<String, Object> map = entityServiceWrapper.findOneByCondition(EntityEnum.CONFIG_SETTINGS, queryRequest);
        // No enabled record exists for this tenant, so fall back to the record marked as default.
        // Unlike the first query, this one does not filter by tenant.
        if (MapUtils.isEmpty(map)) {
            queryRequest = new RequestBuilder()
                    .field("is_default", ConditionOp.eq, YesOrNoEnum.YES.getCode())
                    .field("enable", ConditionOp.eq, YesOrNoEnum.YES.getCode())
                    .build();
            map = entityServiceWrapper.findOneByCondition(EntityEnum.CONFIG_SETTINGS, queryRequest);
        }
        return to(map, tenant);
    }

    /**
     * A non-empty map is converted to ConfigSettings and then to SystemConfig. An empty map logs a
     * warning and returns the configured static SystemConfig, so the caller still gets a value
     * when neither query matched.
     */
    private SystemConfig to(Map<String, Object> entity, long tenantNo) {
        if (!entity.isEmpty()) {
            return converter.to(ConfigSettings.fromOQSMap(entity));
        }
        log.warn("没有系统配置,tenantId:{}", tenantNo);
        return systemConfigSettings.getSystemConfig();
    }

    public SystemConfigRepository(SystemConfigSettings systemConfigSettings
            , EntityServiceWrapper entityServiceWrapper
            , Converter converter) {
        this.systemConfigSettings = systemConfigSettings;
        this.entityServiceWrapper = entityServiceWrapper;
        this.converter = converter;
    }
}
