/*
 * Carries one outsourcers record as a Lombok bean with chained setters, converted to and from an
 * untyped map through OQSMaps.
 */
package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity outsourcers of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class Outsourcers {
    /**
     * Id, outsourcersName and outsourcersStorageCode match EntityMeta.Outsourcers in name and
     * type. TenantId and useFlag have no constant there.
     */
    private Long id;
    private String outsourcersName;
    private String outsourcersStorageCode;
    private Long tenantId;
    private String useFlag;

    public static Outsourcers fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new Outsourcers());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, Outsourcers.class);
    }
}
