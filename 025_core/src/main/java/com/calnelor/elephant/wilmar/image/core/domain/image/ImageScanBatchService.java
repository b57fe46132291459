/*
 * Contract for scan batch records: insert one and get its id, list pending batches for a tenant
 * and user, list committed batches with no filter arguments, change one batch's status, and select
 * or delete batches by an id list under a suId.
 */
package com.calnelor.elephant.wilmar.image.core.domain.image;

import com.calnelor.elephant.wilmar.image.core.repository.model.ImageScanBatchEntity;

import java.util.List;

public interface ImageScanBatchService {
    Long insertImageScanBatch(ImageScanBatchEntity imageScanBatch);

    List<ImageScanBatchEntity> queryPendingBatchNo(Long tenantId, Long userId);

    boolean deleteImageBatchNo(Long suId, List<Long> list);

    List<ImageScanBatchEntity> selectImageBatchNo(Long suId, List<Long> list);

    boolean  updateImageBatchStatus(Long id, Integer status);

    List<ImageScanBatchEntity> queryCommittedBatchNo();
}
