/*
 * Saves a BackLog by turning it into a field map and creating an entity of the BackLog type
 * through the injected wrapper. It returns the new id, or 0 when there is nothing to save or no id
 * comes back.
 */
package com.calnelor.elephant.image.core.business.application.devops.backlog.impl;

import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.devops.backlog.BackLogService;
import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.BackLog;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import org.springframework.stereotype.Service;

@Service("newBackLogService")
public class BackLogServiceImpl implements BackLogService {

    private final PlainEntityServiceWrapper entityService;

    @Override
    public Long saveBackLog(BackLog backLog) {
        // An empty backlog never reaches the store, and both failure paths return 0 rather than
        // null, so callers can test the id against zero.
        if (ValidatorUtil.isEmpty(backLog)) {
            return 0L;
        }
        Long resultId = entityService.create(EntityMeta.BackLog.code(), backLog.toOQSMap());
        // A null id from create is turned into 0 to keep the same no-record value.
        if (resultId == null) {
            return 0L;
        }
        return resultId;
    }

    public BackLogServiceImpl(PlainEntityServiceWrapper entityService) {
        this.entityService = entityService;
    }
}
