/*
 * Contract for saving a backlog record and getting back its id.
 */
package com.calnelor.elephant.image.core.business.application.devops.backlog;

import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.BackLog;

public interface BackLogService {

    Long saveBackLog(BackLog backLog);

}
