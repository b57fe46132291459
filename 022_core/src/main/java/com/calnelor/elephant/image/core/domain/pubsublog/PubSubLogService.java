/*
 * Contract for writing one publish/subscribe log record and for purging older records in pages,
 * optionally filtered by code.
 */
package com.calnelor.elephant.image.core.domain.pubsublog;

import com.calnelor.elephant.image.core.repository.model.PubSubLogEntity;

public interface PubSubLogService {

    boolean insertLog(PubSubLogEntity entity);

    void deletePubSubLogByDateAgo(int day, String code, int pageSize);
}
