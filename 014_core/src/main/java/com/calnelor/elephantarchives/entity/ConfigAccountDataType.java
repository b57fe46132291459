/*
 * Configuration of an account data type: number and name, business and custody types, object type
 * and property, download and BI switches, field rules, org, tenant and term. OQSMaps converts it
 * to and from a map.
 */
package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity configAccountDataType of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class ConfigAccountDataType {
    private String biSwitch;
    private String businessType;
    private String concreteObjectProperty;
    private String concreteObjectType;
    private String custodyFormType;
    private String downloadFlag;
    private Long tenantId;
    private String typeNo;
    private String dataObjectType;
    private String downloadInvoiceType;
    private String enable;
    private Long id;
    private String isDefault;
    private String notEmptyField;
    private Long orgId;
    private String orgName;
    private String repeatField;
    /**
     * A second Long, separate from tenantId; each has its own accessors, and neither updates the
     * other.
     */
    private Long tenant;
    /**
     * Boxed Long that is null when unset; this class states no unit for it.
     */
    private Long term;
    private String typeName;

    public static ConfigAccountDataType fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new ConfigAccountDataType());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, ConfigAccountDataType.class);
    }
}
