/*
 * Carries one inventoryFlow record as a Lombok bean with chained setters, converted to and from an
 * untyped map through OQSMaps.
 */
package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity inventoryFlow of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class InventoryFlow {
    private String workflowNo;
    private Long id;
    private String status;
    private LocalDateTime endDate;
    /**
     * Year is a LocalDateTime rather than a number, and like endDate it holds no time zone.
     */
    private LocalDateTime year;
    private String remark;

    public static InventoryFlow fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new InventoryFlow());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, InventoryFlow.class);
    }
}
