/*
 * Serves those reads as a Spring service that delegates to the configuration repository; only the
 * list call runs results through the converter into ConfigSettings.
 */
package com.calnelor.elephant.archives.core.facade.application.system;

import com.calnelor.elephant.archives.core.business.convert.Converter;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.SystemConfig;
import com.calnelor.elephant.archives.core.business.management.context.repository.SystemConfigRepository;
import com.calnelor.elephantarchives.dict.BusinessType;
import com.calnelor.elephantarchives.entity.ConfigSettings;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
@Slf4j
public class SystemFacadeImpl implements SystemFacade {
    /**
     * Both dependencies are final and are set once by the Lombok-generated constructor, which
     * Spring uses for injection.
     */
    private final SystemConfigRepository systemConfigRepository;
    private final Converter converter;
    @Override
    public List<ConfigSettings> findAllConfigs(long tenantId) {
        // Every BusinessType value is passed, so one ConfigSettings comes back per repository
        // result across all types, in the repository's order.
        return systemConfigRepository.getConfigSettings(tenantId, BusinessType.values()).stream()
                .map(s->converter.to(s)).collect(Collectors.toList());
    }

    @Override
    public SystemConfig findOneSysConfig(long tenantId){
        // Only BusinessType._1 is queried, and the repository's SystemConfig is returned directly,
        // without conversion.
        return systemConfigRepository.getConfigSettings(tenantId, BusinessType._1);
    }
}
