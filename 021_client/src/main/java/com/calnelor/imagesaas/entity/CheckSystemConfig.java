/*
 * Converts a check-configuration record between a bean and a snake_case map. Its two expression
 * fields and settings are plain strings that pass through untouched. isStandard is a Boolean.
 * fromOQSMap returns null for a null or empty map and otherwise casts each key back to its field
 * type.
 */
package com.calnelor.imagesaas.entity;

import com.alibaba.fastjson.util.TypeUtils;
import com.calnelor.ultraman.bocp.gen.obj.MetadataConvertable;
import com.calnelor.ultraman.bocp.gen.util.BocpGenUtils;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;

/** Generated entity CheckSystemConfig of the image service. */
@Data
public class CheckSystemConfig implements MetadataConvertable {

    private String category;
    private String code;
    /**
     * Held as text only; nothing in this class parses or evaluates it, and the same is true of
     * typeExpression.
     */
    private String enableExpression;
    private Long id;
    private Boolean isStandard;
    private String name;
    /**
     * Any structure inside settings is opaque here; it is copied as a single string in both
     * directions.
     */
    private String settings;
    private String tenant;
    private String typeExpression;

    @Override
    public Map<String, Object> toOQSMap() {
        Map<String, Object> map = new HashMap<>();
        if (category != null) map.put("category", category);
        if (code != null) map.put("code", code);
        if (enableExpression != null) map.put("enable_expression", enableExpression);
        if (id != null) map.put("id", id);
        // For example, code "A" with isStandard false gives {code=A, is_standard=false}, because
        // only null fields are dropped.
        if (isStandard != null) map.put("is_standard", isStandard);
        if (name != null) map.put("name", name);
        if (settings != null) map.put("settings", settings);
        if (tenant != null) map.put("tenant", tenant);
        if (typeExpression != null) map.put("type_expression", typeExpression);
        return map;
    }

    public static CheckSystemConfig fromOQSMap(Map<String, ?> map) {
        // An empty map means no record, so null is returned before any field is read.
        if (map == null || map.isEmpty()) {
            return null;
        }
        CheckSystemConfig entity = new CheckSystemConfig();
        entity.setCategory(TypeUtils.castToString(map.get("category")));
        entity.setCode(TypeUtils.castToString(map.get("code")));
        entity.setEnableExpression(TypeUtils.castToString(map.get("enable_expression")));
        entity.setId(TypeUtils.castToLong(map.get("id")));
        // The Boolean cast lets a stored 1 or "true" come back as Boolean.TRUE.
        entity.setIsStandard(TypeUtils.castToBoolean(map.get("is_standard")));
        entity.setName(TypeUtils.castToString(map.get("name")));
        entity.setSettings(TypeUtils.castToString(map.get("settings")));
        entity.setTenant(TypeUtils.castToString(map.get("tenant")));
        entity.setTypeExpression(TypeUtils.castToString(map.get("type_expression")));
        return entity;
    }
}
