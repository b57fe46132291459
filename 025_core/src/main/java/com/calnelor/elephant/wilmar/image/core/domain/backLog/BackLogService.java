/*
 * Declares the single operation for saving a backLog record for an image.
 */
package com.calnelor.elephant.wilmar.image.core.domain.backLog;

import com.calnelor.elephant.wilmar.image.core.repository.model.BackLogEntity;

public interface BackLogService {

    /**
     * 保存影像backLog记录
     * @param backLogEntity
     */
    void insertImageBack(BackLogEntity backLogEntity);
}
