/*
 * Carries one configArchivesType record as a mutable Lombok bean, whose chained setters return
 * this, and converts it to and from an untyped map through OQSMaps.
 */
package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity configArchivesType of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class ConfigArchivesType {
    /**
     * The first six fields, expSubmitFlag through typeNo, are the ones
     * EntityMeta.ConfigArchivesType names, with the same Java types. Tenant and tenantId are two
     * separate Long fields, and setting one leaves the other unchanged.
     */
    private String expSubmitFlag;
    private Long tenant;
    private Long tenantId;
    private Long term;
    private String typeName;
    private String typeNo;
    private String archiveNoRule;
    private String biSwitch;
    private String businessType;
    private String composeRelaction;
    private String custodyFormType;
    private String dataObjectType;
    private Long id;
    private String locationNoContinuative;
    private String locationOrderContinuative;
    private Long orgId;
    private String orgName;
    private String submitType;
    private String volumeContinuative;

    public static ConfigArchivesType fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new ConfigArchivesType());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, ConfigArchivesType.class);
    }
}
