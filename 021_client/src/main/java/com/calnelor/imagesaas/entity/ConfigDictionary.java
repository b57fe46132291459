/*
 * Converts a dictionary configuration entry between a bean and a snake_case map, in both
 * directions. enable and isDefault are strings, tenant is a Long and updateTime is a
 * LocalDateTime. The map stores updateTime through BocpGenUtils.toTimestamp and reads it back
 * through castToLong and BocpGenUtils.toLocalDateTime.
 */
package com.calnelor.imagesaas.entity;

import com.alibaba.fastjson.util.TypeUtils;
import com.calnelor.ultraman.bocp.gen.obj.MetadataConvertable;
import com.calnelor.ultraman.bocp.gen.util.BocpGenUtils;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;

/** Generated entity ConfigDictionary of the image service. */
@Data
public class ConfigDictionary implements MetadataConvertable {

    private String dictCode;
    private String dictValue;
    /**
     * enable and isDefault are text flags, passed through castToString rather than castToBoolean.
     */
    private String enable;
    private Long id;
    private String isDefault;
    /**
     * tenant is a Long here, while several other entities hold tenant as a String. The cast in
     * fromOQSMap follows this field's type.
     */
    private Long tenant;
    private String tenantCode;
    private java.time.LocalDateTime updateTime;
    private String updateUserName;

    @Override
    public Map<String, Object> toOQSMap() {
        Map<String, Object> map = new HashMap<>();
        if (dictCode != null) map.put("dict_code", dictCode);
        if (dictValue != null) map.put("dict_value", dictValue);
        if (enable != null) map.put("enable", enable);
        if (id != null) map.put("id", id);
        if (isDefault != null) map.put("is_default", isDefault);
        if (tenant != null) map.put("tenant", tenant);
        if (tenantCode != null) map.put("tenant_code", tenantCode);
        // An unset updateTime leaves update_time out of the map rather than calling toTimestamp on
        // null.
        if (updateTime != null) map.put("update_time", BocpGenUtils.toTimestamp(updateTime));
        if (updateUserName != null) map.put("update_user_name", updateUserName);
        return map;
    }

    /**
     * There is no guard, so a null map throws NullPointerException on the first get.
     */
    public static ConfigDictionary fromOQSMap(Map<String, ?> map) {
        ConfigDictionary entity = new ConfigDictionary();
        entity.setDictCode(TypeUtils.castToString(map.get("dict_code")));
        entity.setDictValue(TypeUtils.castToString(map.get("dict_value")));
        entity.setEnable(TypeUtils.castToString(map.get("enable")));
        entity.setId(TypeUtils.castToLong(map.get("id")));
        entity.setIsDefault(TypeUtils.castToString(map.get("is_default")));
        // A stored "12" or 12 both become 12L; a non-numeric tenant value makes the cast throw.
        entity.setTenant(TypeUtils.castToLong(map.get("tenant")));
        entity.setTenantCode(TypeUtils.castToString(map.get("tenant_code")));
        // The same Long-then-LocalDateTime path as on write applies in reverse, so update_time
        // must be numeric when present.
        entity.setUpdateTime(BocpGenUtils.toLocalDateTime(TypeUtils.castToLong(map.get("update_time"))));
        entity.setUpdateUserName(TypeUtils.castToString(map.get("update_user_name")));
        return entity;
    }
}
