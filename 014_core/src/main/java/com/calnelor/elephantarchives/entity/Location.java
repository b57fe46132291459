package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity location of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class Location {
    private String area;
    private String cabinetNo;
    private Long col;
    private Long id;
    /**
     * row and col are Long and may be null, and unboxing a null to long throws
     * NullPointerException.
     */
    private Long row;
    private Long warehouseId;
    private String barcodeVarchar;
    /** Enabled ("1") when the location is created, as the engine's entity sets it; reads ask for enabled ones. */
    private String status = "1";

    /**
     * Starts from new Location(), so status is already "1" before the map is applied.
     */
    public static Location fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new Location());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, Location.class);
    }
}
