/*
 * Contract for tenant-scoped reads of system configuration and of the archive-type and
 * account-data-type settings, plus clearing one cache entry.
 */
package com.calnelor.elephant.archives.core.facade.query;

import com.calnelor.elephant.archives.core.business.management.context.domain.entity.SystemConfig;
import com.calnelor.elephant.archives.core.facade.dto.system.AccountDataTypeConfigDto;
import com.calnelor.elephant.archives.core.facade.dto.system.ArchivesTypeConfigDto;

import java.util.List;

public interface SystemFacade {

    List<SystemConfig> findAllConfigs(long tenantId);

    SystemConfig findOneSysConfig(long tenantId);

    List<ArchivesTypeConfigDto> getAllArchivesTypeConfigDtos(long tenantId);

    List<AccountDataTypeConfigDto> getAllAccountDataTypeConfigDtos(long tenantId);

    /**
     * Unlike the other methods, this takes a cache key instead of a tenant id and returns nothing.
     */
    void refreshCache(String cacheKey);
}
