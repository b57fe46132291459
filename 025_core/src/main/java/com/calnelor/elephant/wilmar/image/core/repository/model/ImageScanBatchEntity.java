package com.calnelor.elephant.wilmar.image.core.repository.model;

import lombok.Data;

/**
 * Row of the entity-engine object imageScanBatch.
 */
@Data
public class ImageScanBatchEntity extends BaseEntity {
    /**
     * Any id or common fields come from this package's BaseEntity, not the xplatdata one.
     */
    private String billEntityCode;

    private Integer batchStatus;


}
