/*
 * Implements the system-configuration reads by delegating to three configuration repositories,
 * each call scoped by tenant id. The two type-config lists are mapped element by element through
 * the shared Converter into DTOs, keeping the repository's order. Single and list system configs
 * are returned exactly as the repository gives them. A cache refresh logs the key and then passes
 * it to CacheService to clear.
 */
package com.calnelor.elephant.archives.core.facade.query;

import com.calnelor.elephant.archives.core.business.convert.Converter;
import com.calnelor.elephant.archives.core.business.infrastructure.port.CacheService;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.SystemConfig;
import com.calnelor.elephant.archives.core.business.management.context.repository.ConfigAccountDataTypeRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.ConfigArchivesTypeRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.SystemConfigRepository;
import com.calnelor.elephant.archives.core.facade.dto.system.AccountDataTypeConfigDto;
import com.calnelor.elephant.archives.core.facade.dto.system.ArchivesTypeConfigDto;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SystemFacadeImpl implements SystemFacade {

    private static final Logger log = LoggerFactory.getLogger(SystemFacadeImpl.class);

    private final SystemConfigRepository systemConfigRepository;

    private final ConfigAccountDataTypeRepository accountDataTypeRepository;

    private final ConfigArchivesTypeRepository configArchivesTypeRepository;

    /**
     * A single Converter instance serves both DTO mappings; the method reference picks the to
     * overload that matches each element type.
     */
    private final Converter converter;

    private final CacheService cacheService;

    @Override
    public List<SystemConfig> findAllConfigs(long tenantId) {
        return systemConfigRepository.getConfigSettings(tenantId);
    }

    @Override
    public SystemConfig findOneSysConfig(long tenantId) {
        return systemConfigRepository.getConfigSetting(tenantId);
    }

    @Override
    public List<ArchivesTypeConfigDto> getAllArchivesTypeConfigDtos(long tenantId) {
        // Each archives-type record becomes an ArchivesTypeConfigDto, and an empty repository list
        // gives an empty result list.
        return configArchivesTypeRepository.findAllArchivesTypeConfigDtos(tenantId).stream()
                .map(converter::to).collect(Collectors.toList());
    }

    @Override
    public List<AccountDataTypeConfigDto> getAllAccountDataTypeConfigDtos(long tenantId) {
        // Applies the same per-element conversion, here from the tenant's account data type
        // records to AccountDataTypeConfigDto.
        return accountDataTypeRepository.findDataTypeByTenant(tenantId).stream()
                .map(converter::to).collect(Collectors.toList());
    }

    @Override
    public void refreshCache(String cacheKey) {
        // The log records which key is being refreshed before the clear call runs.
        log.info("发送刷新缓存，key:{}", cacheKey);
        this.cacheService.clearCache(cacheKey);
    }

    /**
     * Constructor injection of the three repositories, the converter and the cache port, each
     * stored in a final field.
     */
    public SystemFacadeImpl(SystemConfigRepository systemConfigRepository,
                            ConfigAccountDataTypeRepository accountDataTypeRepository,
                            ConfigArchivesTypeRepository configArchivesTypeRepository, Converter converter,
                            CacheService cacheService) {
        this.systemConfigRepository = systemConfigRepository;
        this.accountDataTypeRepository = accountDataTypeRepository;
        this.configArchivesTypeRepository = configArchivesTypeRepository;
        this.converter = converter;
        this.cacheService = cacheService;
    }
}
