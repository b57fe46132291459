/*
 * Gives LogService's space release a boolean-returning Spring service entry point.
 */
package com.calnelor.elephant.image.core.facade.application.devops;

import com.calnelor.elephant.image.core.domain.log.LogService;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class LogFacadeImpl implements LogFacade {

    private final LogService logService;

    @Override
    public boolean releaseSpace() {
        logService.releaseSpace();
        // Returns true whenever releaseSpace comes back without throwing, so failures show up only
        // as exceptions.
        return true;
    }
}
