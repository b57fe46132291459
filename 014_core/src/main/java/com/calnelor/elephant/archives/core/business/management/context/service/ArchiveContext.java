/*
 * Maps each archive type to the AbstractArchiveService that handles it. The map is built once from
 * the services Spring injects and returns the matching service on request.
 */
package com.calnelor.elephant.archives.core.business.management.context.service;

import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.foundation.exception.BusinessException;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Service;

/**
 * 获取档案策略.
 */
@Service
public class ArchiveContext {

    private final Map<ArchivesTypeEnum,AbstractArchiveService> strategyMap = Maps.newHashMap();

    public ArchiveContext(List<AbstractArchiveService> archiveServices) {
        // Keys come from each service's typeEnum(). If two services report the same type, the
        // later one in the list replaces the earlier.
        archiveServices.forEach(  service -> strategyMap.put(service.typeEnum(),service));
    }

    public AbstractArchiveService choose(ArchivesTypeEnum typeEnum) {
        // A type with no registered service throws BusinessException naming that type.
        return Optional.ofNullable(strategyMap.get(typeEnum)).orElseThrow(() -> new BusinessException("未找到档案"+typeEnum+"服务"));
    }
}
