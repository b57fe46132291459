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

/** Generated entity InvoiceBus of the image service. */
@Data
public class InvoiceBus implements MetadataConvertable {

    private Long id;

    @Override
    public Map<String, Object> toOQSMap() {
        // An entity with no id gives an empty map.
        Map<String, Object> map = new HashMap<>();
        if (id != null) map.put("id", id);
        return map;
    }

    /**
     * A null map throws; a missing or null id leaves the field null.
     */
    public static InvoiceBus fromOQSMap(Map<String, ?> map) {
        InvoiceBus entity = new InvoiceBus();
        // A stored "7" or 7 both become 7L.
        entity.setId(TypeUtils.castToLong(map.get("id")));
        return entity;
    }
}
