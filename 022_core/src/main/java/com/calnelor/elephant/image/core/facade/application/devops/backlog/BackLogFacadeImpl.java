/*
 * Spring service that hands each BackLog entity to BackLogService and returns its Long result
 * unchanged. It adds no checks of its own, and the service comes in through the Lombok-generated
 * constructor.
 */
package com.calnelor.elephant.image.core.facade.application.devops.backlog;

import com.calnelor.elephant.image.core.business.application.devops.backlog.BackLogService;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.BackLog;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class BackLogFacadeImpl implements BackLogFacade {
    private final BackLogService backLogService;

    @Override
    public Long saveBackLog(BackLog entity){
        return backLogService.saveBackLog(entity);
    }
}
