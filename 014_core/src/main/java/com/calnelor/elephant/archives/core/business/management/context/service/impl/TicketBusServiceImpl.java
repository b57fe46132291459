/*
 * Spring service that ties the TICKET_BUS archive type to AbstractArchiveService through typeEnum.
 * Its archivesBusinessFilter returns the same map object it receives, so archive maps pass through
 * unchanged.
 */
package com.calnelor.elephant.archives.core.business.management.context.service.impl;

import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.management.context.service.AbstractArchiveService;

import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 汽车票
 */
@Service
public class TicketBusServiceImpl extends AbstractArchiveService {

    @Override
    protected ArchivesTypeEnum typeEnum() {
        return ArchivesTypeEnum.TICKET_BUS;
    }

    @Override
    public Map<String, Object> archivesBusinessFilter(Map<String, Object> archiveMap) {
        return archiveMap;
    }
}
