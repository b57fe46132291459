/*
 * Carries only an id for an OperationLog record and converts it to and from a map, writing id only
 * when set and reading it back with castToLong.
 */
package com.calnelor.ultraman.app.imageservicesaas.metadata.entity;

import com.alibaba.fastjson.util.TypeUtils;
import com.calnelor.ultraman.bocp.gen.obj.MetadataConvertable;
import com.calnelor.ultraman.bocp.gen.util.BocpGenUtils;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;

/** Generated entity OperationLog of the image service. */
@Data
public class OperationLog implements MetadataConvertable {

    private Long id;

    @Override
    public Map<String, Object> toOQSMap() {
        Map<String, Object> map = new HashMap<>();
        // An entity without an id yields an empty map.
        if (id != null) map.put("id", id);
        return map;
    }

    /**
     * A null map throws NullPointerException.
     */
    public static OperationLog fromOQSMap(Map<String, ?> map) {
        OperationLog entity = new OperationLog();
        entity.setId(TypeUtils.castToLong(map.get("id")));
        return entity;
    }
}
