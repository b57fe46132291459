package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity inventoryProcess of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class InventoryProcess {
    private Long locationId;
    private String type;
    private String volumeNo;
    private String workflowNo;

    public static InventoryProcess fromOQSMap(Map<String, Object> map) {
        return OQSMaps.fromMap(map, new InventoryProcess());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this);
    }
}
