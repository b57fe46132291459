/*
 * Converts an API catalogue record (path, summary, group, HTTP method and update audit fields)
 * between a bean and a snake_case map. Strings pass through as they are. updateTime goes through
 * BocpGenUtils.toTimestamp on write and through castToLong plus BocpGenUtils.toLocalDateTime on
 * read. The two methods use matching keys, so a map written by one is readable by the other.
 */
package com.calnelor.imagesaas.entity;

import com.alibaba.fastjson.util.TypeUtils;
import com.calnelor.ultraman.bocp.gen.obj.MetadataConvertable;
import com.calnelor.ultraman.bocp.gen.util.BocpGenUtils;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;

/** Generated entity ProjectApi of the image service. */
@Data
public class ProjectApi implements MetadataConvertable {

    private String apiPath;
    private String apiSummary;
    private String group;
    /**
     * The HTTP method is free text, and no check limits it to any set of verbs.
     */
    private String httpMethod;
    private Long id;
    private java.time.LocalDateTime updateTime;
    private String updateUserName;

    @Override
    public Map<String, Object> toOQSMap() {
        Map<String, Object> map = new HashMap<>();
        if (apiPath != null) map.put("api_path", apiPath);
        if (apiSummary != null) map.put("api_summary", apiSummary);
        if (group != null) map.put("group", group);
        if (httpMethod != null) map.put("http_method", httpMethod);
        if (id != null) map.put("id", id);
        // Conversion runs only for a non-null value, so an unset updateTime has no update_time
        // key.
        if (updateTime != null) map.put("update_time", BocpGenUtils.toTimestamp(updateTime));
        if (updateUserName != null) map.put("update_user_name", updateUserName);
        return map;
    }

    /**
     * No null guard; an empty map gives an entity whose fields are all null.
     */
    public static ProjectApi fromOQSMap(Map<String, ?> map) {
        ProjectApi entity = new ProjectApi();
        entity.setApiPath(TypeUtils.castToString(map.get("api_path")));
        entity.setApiSummary(TypeUtils.castToString(map.get("api_summary")));
        entity.setGroup(TypeUtils.castToString(map.get("group")));
        entity.setHttpMethod(TypeUtils.castToString(map.get("http_method")));
        entity.setId(TypeUtils.castToLong(map.get("id")));
        // update_time must be numeric or a numeric string for castToLong. An absent key passes a
        // null Long on to toLocalDateTime.
        entity.setUpdateTime(BocpGenUtils.toLocalDateTime(TypeUtils.castToLong(map.get("update_time"))));
        entity.setUpdateUserName(TypeUtils.castToString(map.get("update_user_name")));
        return entity;
    }
}
