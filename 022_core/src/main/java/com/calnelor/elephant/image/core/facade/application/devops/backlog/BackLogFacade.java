/*
 * Declares saving one BackLog entity and returning a Long result.
 */
package com.calnelor.elephant.image.core.facade.application.devops.backlog;

import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.BackLog;

public interface BackLogFacade {
    Long saveBackLog(BackLog entity);
}
