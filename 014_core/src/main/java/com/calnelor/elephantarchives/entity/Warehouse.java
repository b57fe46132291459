/*
 * Carries one warehouse record as a Lombok bean with chained setters, converted to and from an
 * untyped map through OQSMaps.
 */
package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity warehouse of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class Warehouse {
    /**
     * Name, orgId, status and tenantId are the four fields EntityMeta.Warehouse names. Address,
     * postCode and remark have no constant there.
     */
    private String name;
    private Long orgId;
    private String status;
    private Long tenantId;
    private String address;
    private Long id;
    private String postCode;
    private String remark;

    public static Warehouse fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new Warehouse());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, Warehouse.class);
    }
}
