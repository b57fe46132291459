/*
 * Carries one valudationRuleConfig record as a Lombok bean with chained setters, converted to and
 * from an untyped map through OQSMaps.
 */
package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity valudationRuleConfig of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class ValudationRuleConfig {
    /**
     * IsDefault is a String, not a Boolean. With tenantId and typeId, it is one of the three
     * fields EntityMeta.ValudationRuleConfig names.
     */
    private String isDefault;
    private Long tenantId;
    private Long typeId;
    private Long id;
    private String promptInfo;
    /**
     * RuleClass, ruleParam and strategy are held as text, and nothing in this class parses or
     * checks them.
     */
    private String ruleClass;
    private String ruleName;
    private String ruleParam;
    private String ruleType;
    private String strategy;

    public static ValudationRuleConfig fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new ValudationRuleConfig());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, ValudationRuleConfig.class);
    }
}
