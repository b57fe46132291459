/*
 * Names the volumes to store and the warehouse, location and directory ids that receive them.
 */
package com.calnelor.elephant.archives.core.facade.dto.volume;

import java.util.List;

import lombok.Data;

/**
 * VolumeStorageDto
 */
@Data
public class VolumeStorageDto {
    private List<Long> volumeIds;
    private Long warehouseId;
    private Long locationId;
    private Long directoryId;
}
