/*
 * Contract for storing per-file transform retry records, listing records due for retry or cleanup,
 * and computing when a file's next retry should run under its tenant's settings.
 */
package com.calnelor.elephant.image.core.business.application.collect.transform.service;

import com.calnelor.elephant.image.core.repository.model.FileTransformRetryEntity;

import java.util.Date;
import java.util.List;

public interface FileTransformRetryService {
    List<FileTransformRetryEntity> selectNeedRetryList();
    List<FileTransformRetryEntity> selectNeedCleanList();
    FileTransformRetryEntity selectByFileId(Long fileId);
    int create(FileTransformRetryEntity retryEntity);
    Integer update(FileTransformRetryEntity retryEntity);
    Integer delete(Long retryId);
    /**
     * Returns the time of the next attempt, or null when no further retry should be scheduled.
     */
    Date nextTime(Long tenantId, String transformScene, int retryCount);
}
