/*
 * Carries one label-history record linking a label id and label name to a user id, and converts it
 * to and from a map whose keys are snake_case codes such as "label_id". Only non-null fields are
 * written. Reading casts each value with fastjson's TypeUtils, so a missing key comes back as a
 * null field.
 */
package com.calnelor.imagesaas.entity;

import com.alibaba.fastjson.util.TypeUtils;
import com.calnelor.ultraman.bocp.gen.obj.MetadataConvertable;
import com.calnelor.ultraman.bocp.gen.util.BocpGenUtils;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;

/** Generated entity SystemLabelsHistory of the image service. */
@Data
public class SystemLabelsHistory implements MetadataConvertable {

    private Long id;
    private Long labelId;
    private String labelName;
    private Long userId;

    @Override
    public Map<String, Object> toOQSMap() {
        // A new map is built on each call, so a caller can change the returned map without
        // touching the entity.
        Map<String, Object> map = new HashMap<>();
        if (id != null) map.put("id", id);
        if (labelId != null) map.put("label_id", labelId);
        if (labelName != null) map.put("label_name", labelName);
        if (userId != null) map.put("user_id", userId);
        return map;
    }

    public static SystemLabelsHistory fromOQSMap(Map<String, ?> map) {
        // A null map makes the first map.get throw NullPointerException.
        SystemLabelsHistory entity = new SystemLabelsHistory();
        entity.setId(TypeUtils.castToLong(map.get("id")));
        entity.setLabelId(TypeUtils.castToLong(map.get("label_id")));
        entity.setLabelName(TypeUtils.castToString(map.get("label_name")));
        entity.setUserId(TypeUtils.castToLong(map.get("user_id")));
        return entity;
    }
}
