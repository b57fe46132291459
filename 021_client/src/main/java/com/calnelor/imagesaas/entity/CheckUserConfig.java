/*
 * Converts a user-level check configuration between a bean and a snake_case map. Three of its
 * fields are Boolean flags (enable, isStandard, visiable), and the rest are strings plus a Long
 * id. fromOQSMap returns null for a null or empty map, and each key it reads matches the key
 * toOQSMap writes.
 */
package com.calnelor.imagesaas.entity;

import com.alibaba.fastjson.util.TypeUtils;
import com.calnelor.ultraman.bocp.gen.obj.MetadataConvertable;
import com.calnelor.ultraman.bocp.gen.util.BocpGenUtils;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;

/** Generated entity CheckUserConfig of the image service. */
@Data
public class CheckUserConfig implements MetadataConvertable {

    private String category;
    private String code;
    private String desc;
    /**
     * enable, isStandard and visiable are Boolean objects, so each can be true, false or unset
     * (null), and only null is left out of the map.
     */
    private Boolean enable;
    private String group;
    private Long id;
    private Boolean isStandard;
    private String name;
    private String settings;
    private String tenant;
    private String type;
    /**
     * The map key is spelled exactly like this field. A round trip depends on the key string
     * matching in both methods, not on the field name.
     */
    private Boolean visiable;

    @Override
    public Map<String, Object> toOQSMap() {
        Map<String, Object> map = new HashMap<>();
        if (category != null) map.put("category", category);
        if (code != null) map.put("code", code);
        if (desc != null) map.put("desc", desc);
        if (enable != null) map.put("enable", enable);
        if (group != null) map.put("group", group);
        if (id != null) map.put("id", id);
        if (isStandard != null) map.put("is_standard", isStandard);
        if (name != null) map.put("name", name);
        if (settings != null) map.put("settings", settings);
        if (tenant != null) map.put("tenant", tenant);
        if (type != null) map.put("type", type);
        // Boolean.FALSE is written as visiable=false, so a map read back keeps false distinct from
        // absent.
        if (visiable != null) map.put("visiable", visiable);
        return map;
    }

    public static CheckUserConfig fromOQSMap(Map<String, ?> map) {
        // Null or empty input yields null instead of an entity.
        if (map == null || map.isEmpty()) {
            return null;
        }
        CheckUserConfig entity = new CheckUserConfig();
        entity.setCategory(TypeUtils.castToString(map.get("category")));
        entity.setCode(TypeUtils.castToString(map.get("code")));
        entity.setDesc(TypeUtils.castToString(map.get("desc")));
        entity.setEnable(TypeUtils.castToBoolean(map.get("enable")));
        entity.setGroup(TypeUtils.castToString(map.get("group")));
        entity.setId(TypeUtils.castToLong(map.get("id")));
        entity.setIsStandard(TypeUtils.castToBoolean(map.get("is_standard")));
        entity.setName(TypeUtils.castToString(map.get("name")));
        entity.setSettings(TypeUtils.castToString(map.get("settings")));
        entity.setTenant(TypeUtils.castToString(map.get("tenant")));
        entity.setType(TypeUtils.castToString(map.get("type")));
        // castToBoolean maps 1 or "true" to TRUE and 0 or "false" to FALSE; a missing key stays
        // null.
        entity.setVisiable(TypeUtils.castToBoolean(map.get("visiable")));
        return entity;
    }
}
