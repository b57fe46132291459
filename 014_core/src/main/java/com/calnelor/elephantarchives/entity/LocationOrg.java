/*
 * Carries one locationOrg record as a Lombok bean with chained setters, converted to and from an
 * untyped map through OQSMaps.
 */
package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity locationOrg of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class LocationOrg {
    /**
     * The first four fields match EntityMeta.LocationOrg in name and type. LocationCode, orgName,
     * status and area have no constant there.
     */
    private Long locationId;
    private Long orgId;
    private String type;
    private Long warehouseId;
    private Long id;
    private String locationCode;
    private String orgName;
    private String status;
    private String area;

    public static LocationOrg fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new LocationOrg());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, LocationOrg.class);
    }
}
