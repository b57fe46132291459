/*
 * Declares three conversion steps on a TaskFileEntity: starting a conversion that yields a Long,
 * fetching its result, and processing that result.
 */
package com.calnelor.elephant.wilmar.image.core.expand;

import com.calnelor.elephant.wilmar.image.core.repository.model.TaskFileEntity;

public interface FileConvertService {
    Long fileConvert(TaskFileEntity taskFileEntity);

    void getFileConvertResult(TaskFileEntity taskFileEntity);

    void processConvertResultBiz(TaskFileEntity taskFileEntity);
}
