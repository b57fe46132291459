/*
 * Contract for storing a ReceiveFilesEntity, which returns a Long, and for reading one back by its
 * Long id.
 */
package com.calnelor.elephant.wilmar.image.core.domain.receiveFiles;

import com.calnelor.elephant.wilmar.image.core.repository.model.ReceiveFilesEntity;

/**
 * <p>
 *  ReceiveFilesService服务类
 * </p>
 *
 */
public interface ReceiveFilesService {

    public Long insertBaseReceiveFiles(ReceiveFilesEntity entity);

    public ReceiveFilesEntity selectBillByReceiveFiles(Long id);
}
