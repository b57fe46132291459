/*
 * Converts a record holding only a Long id to and from a map, writing id only when set and reading
 * it back with castToLong.
 */
package com.calnelor.imagesaas.entity;

import com.alibaba.fastjson.util.TypeUtils;
import com.calnelor.ultraman.bocp.gen.obj.MetadataConvertable;
import com.calnelor.ultraman.bocp.gen.util.BocpGenUtils;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;

/** Generated entity InvoicePlane of the image service. */
@Data
public class InvoicePlane implements MetadataConvertable {

    private Long id;

    @Override
    public Map<String, Object> toOQSMap() {
        // With id unset, the result is an empty map rather than one holding id=null.
        Map<String, Object> map = new HashMap<>();
        if (id != null) map.put("id", id);
        return map;
    }

    /**
     * There is no null or empty guard; an empty map gives an entity with a null id.
     */
    public static InvoicePlane fromOQSMap(Map<String, ?> map) {
        InvoicePlane entity = new InvoicePlane();
        // Numeric strings are parsed, and non-numeric text makes the cast throw.
        entity.setId(TypeUtils.castToLong(map.get("id")));
        return entity;
    }
}
