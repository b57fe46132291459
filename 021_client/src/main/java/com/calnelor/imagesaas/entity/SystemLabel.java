/*
 * Holds one label record (enable flag, label name, tenant) and converts it to and from a map keyed
 * by snake_case field codes. toOQSMap writes only the fields that are set. fromOQSMap casts each
 * value back with fastjson's TypeUtils, so a map produced by toOQSMap yields an equal entity.
 */
package com.calnelor.imagesaas.entity;

import com.alibaba.fastjson.util.TypeUtils;
import com.calnelor.ultraman.bocp.gen.obj.MetadataConvertable;
import com.calnelor.ultraman.bocp.gen.util.BocpGenUtils;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;

/** Generated entity SystemLabel of the image service. */
@Data
public class SystemLabel implements MetadataConvertable {

    private String enable;
    private Long id;
    private String labelName;
    private Long tenantId;

    @Override
    public Map<String, Object> toOQSMap() {
        // A null field adds no key, so an entity with every field null gives an empty map.
        Map<String, Object> map = new HashMap<>();
        if (enable != null) map.put("enable", enable);
        if (id != null) map.put("id", id);
        if (labelName != null) map.put("label_name", labelName);
        if (tenantId != null) map.put("tenant_id", tenantId);
        return map;
    }

    public static SystemLabel fromOQSMap(Map<String, ?> map) {
        // A missing key gives null, and castToLong also accepts other numeric forms, e.g. an
        // Integer 5 becomes 5L.
        SystemLabel entity = new SystemLabel();
        entity.setEnable(TypeUtils.castToString(map.get("enable")));
        entity.setId(TypeUtils.castToLong(map.get("id")));
        entity.setLabelName(TypeUtils.castToString(map.get("label_name")));
        entity.setTenantId(TypeUtils.castToLong(map.get("tenant_id")));
        return entity;
    }
}
