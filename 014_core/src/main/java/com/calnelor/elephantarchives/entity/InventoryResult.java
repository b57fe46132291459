package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity inventoryResult of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class InventoryResult {
    private Long locationId;
    private String workflowNo;
    private String type;
    private String exceptionFlag;
    private String exceptionType;
    private Long warehouseId;
    private Long id;

    public static InventoryResult fromOQSMap(Map<String, Object> map) {
        return OQSMaps.fromMap(map, new InventoryResult());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, InventoryResult.class);
    }
}
