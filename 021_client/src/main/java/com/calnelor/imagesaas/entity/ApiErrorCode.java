/*
 * Converts an error-code record between a Lombok bean and a map keyed by snake_case column names,
 * in both directions. toOQSMap copies only the fields that are set. fromOQSMap reads each key back
 * through fastjson TypeUtils casts. A map produced by one method therefore feeds the other, and
 * unset fields come back null.
 */
package com.calnelor.imagesaas.entity;

import com.alibaba.fastjson.util.TypeUtils;
import com.calnelor.ultraman.bocp.gen.obj.MetadataConvertable;
import com.calnelor.ultraman.bocp.gen.util.BocpGenUtils;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;

/** Generated entity ApiErrorCode of the image service. */
@Data
public class ApiErrorCode implements MetadataConvertable {

    private String code;
    private String codeFunction;
    private Long id;
    /**
     * Held as a String here, while the check-config entities hold is_standard as a Boolean.
     */
    private String isStandard;
    private String message;
    private String tenant;

    @Override
    public Map<String, Object> toOQSMap() {
        Map<String, Object> map = new HashMap<>();
        // Null fields are skipped rather than stored as null entries, so a bean with nothing set
        // gives an empty map.
        if (code != null) map.put("code", code);
        if (codeFunction != null) map.put("code_function", codeFunction);
        if (id != null) map.put("id", id);
        if (isStandard != null) map.put("is_standard", isStandard);
        if (message != null) map.put("message", message);
        if (tenant != null) map.put("tenant", tenant);
        return map;
    }

    /**
     * The map must not be null, because map.get on null throws NullPointerException. A missing key
     * gives null for its field, and a value castToLong cannot parse makes it throw.
     */
    public static ApiErrorCode fromOQSMap(Map<String, ?> map) {
        ApiErrorCode entity = new ApiErrorCode();
        entity.setCode(TypeUtils.castToString(map.get("code")));
        entity.setCodeFunction(TypeUtils.castToString(map.get("code_function")));
        entity.setId(TypeUtils.castToLong(map.get("id")));
        entity.setIsStandard(TypeUtils.castToString(map.get("is_standard")));
        entity.setMessage(TypeUtils.castToString(map.get("message")));
        entity.setTenant(TypeUtils.castToString(map.get("tenant")));
        return entity;
    }
}
