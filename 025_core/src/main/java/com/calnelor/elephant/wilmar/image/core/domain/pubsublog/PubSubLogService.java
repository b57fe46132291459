/*
 * Contract for inserting a PubSubLogEntity and for deleting older log rows in pages, optionally
 * filtered by code.
 */
package com.calnelor.elephant.wilmar.image.core.domain.pubsublog;

import com.calnelor.elephant.wilmar.image.core.repository.model.PubSubLogEntity;

public interface PubSubLogService {

    boolean insertLog(PubSubLogEntity pubSubLogEntity);

    void deletePubSubLogByDateAgo(int days, String code, int pageSize);
}
