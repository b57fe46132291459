/*
 * Converts a display-text record between a bean and a snake_case map. isStandard is a Boolean, and
 * fromOQSMap casts it back with castToBoolean. Unlike the unguarded entities, fromOQSMap returns
 * null instead of an entity when it gets nothing to read.
 */
package com.calnelor.imagesaas.entity;

import com.alibaba.fastjson.util.TypeUtils;
import com.calnelor.ultraman.bocp.gen.obj.MetadataConvertable;
import com.calnelor.ultraman.bocp.gen.util.BocpGenUtils;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;

/** Generated entity CheckDisplayText of the image service. */
@Data
public class CheckDisplayText implements MetadataConvertable {

    private String category;
    private String code;
    private String desc;
    private Long id;
    /**
     * Only null is skipped when writing, so Boolean.FALSE is still written as is_standard=false.
     */
    private Boolean isStandard;
    private String key;
    private String tenant;
    private String word;

    @Override
    public Map<String, Object> toOQSMap() {
        Map<String, Object> map = new HashMap<>();
        if (category != null) map.put("category", category);
        if (code != null) map.put("code", code);
        if (desc != null) map.put("desc", desc);
        if (id != null) map.put("id", id);
        if (isStandard != null) map.put("is_standard", isStandard);
        if (key != null) map.put("key", key);
        if (tenant != null) map.put("tenant", tenant);
        if (word != null) map.put("word", word);
        return map;
    }

    public static CheckDisplayText fromOQSMap(Map<String, ?> map) {
        // A null or empty map returns null rather than an all-null entity, so callers must check
        // the result. A map holding only unrecognised keys is not empty, so it still gives an
        // entity with every field null.
        if (map == null || map.isEmpty()) {
            return null;
        }
        CheckDisplayText entity = new CheckDisplayText();
        entity.setCategory(TypeUtils.castToString(map.get("category")));
        entity.setCode(TypeUtils.castToString(map.get("code")));
        entity.setDesc(TypeUtils.castToString(map.get("desc")));
        entity.setId(TypeUtils.castToLong(map.get("id")));
        // castToBoolean also converts numbers and strings, for example 1 or "true" becomes
        // Boolean.TRUE. A missing key stays null.
        entity.setIsStandard(TypeUtils.castToBoolean(map.get("is_standard")));
        entity.setKey(TypeUtils.castToString(map.get("key")));
        entity.setTenant(TypeUtils.castToString(map.get("tenant")));
        entity.setWord(TypeUtils.castToString(map.get("word")));
        return entity;
    }
}
