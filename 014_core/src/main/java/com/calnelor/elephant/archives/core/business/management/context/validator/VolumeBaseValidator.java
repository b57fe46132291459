/*
 * Validates a volume storage request by looking up the warehouse, the storage location and the
 * requested volumes through beans taken from the Spring context. It then stores the loaded volume
 * rows in the validator context under "volumes". Subclasses call this first and then read that
 * key, so the put at the end passes the data from the base to the subclass.
 */
package com.calnelor.elephant.archives.core.business.management.context.validator;

import com.calnelor.elephant.archives.core.business.location.context.service.StorageLocationService;
import com.calnelor.elephant.archives.core.business.location.context.service.StorageManagementService;
import com.calnelor.elephant.archives.core.business.management.context.service.VolumeService;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.business.validation.ValidatorContext;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeStorageDto;

import io.tordenor.web.utils.SpringContextUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class VolumeBaseValidator {
    protected void validator(
            ValidatorContext context,
            VolumeStorageDto entity) {
        StorageManagementService managementService = SpringContextUtil.getBean(StorageManagementService.class);
        Map<String, Object> warehouseMap = managementService.getWarehouse(entity.getWarehouseId());
        // MapUtils.isEmpty treats null and empty the same, so an unknown warehouse id leads to the
        // message "selected warehouse is invalid".
        ValidateUtils.checkArgument(MapUtils.isEmpty(warehouseMap), "选择的仓库无效");

        StorageLocationService locationService = SpringContextUtil.getBean(StorageLocationService.class);
        Map<String, Object> locationMap = locationService.getLocation(entity.getLocationId());
        ValidateUtils.checkArgument(MapUtils.isEmpty(locationMap), "选择的库位无效");

        VolumeService volumeService = SpringContextUtil.getBean(VolumeService.class);
        List<Map<String, Object>> volumes = volumeService.listVolume(entity.getVolumeIds());
        // Only the counts are compared. For example, 3 ids with 2 rows found gives 2 != 3, so the
        // check fires. volumeIds must be non-null because size() is called on it.
        ValidateUtils.checkArgument(volumes.size() != entity.getVolumeIds().size(), "存在无效分册");
        context.put("volumes", volumes);
    }
}
