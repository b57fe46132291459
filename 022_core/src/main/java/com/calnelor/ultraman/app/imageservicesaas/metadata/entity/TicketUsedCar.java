/*
 * Turns a used-car ticket record, which holds only its id, into the metadata-store map and back.
 * The id key is written only when it is set, and on read a missing or null id stays null.
 */
package com.calnelor.ultraman.app.imageservicesaas.metadata.entity;

import com.alibaba.fastjson.util.TypeUtils;
import com.calnelor.ultraman.bocp.gen.obj.MetadataConvertable;
import com.calnelor.ultraman.bocp.gen.util.BocpGenUtils;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;

/** Generated entity TicketUsedCar of the image service. */
@Data
public class TicketUsedCar implements MetadataConvertable {

    private Long id;

    @Override
    public Map<String, Object> toOQSMap() {
        Map<String, Object> map = new HashMap<>();
        if (id != null) map.put("id", id);
        return map;
    }

    /**
     * Requires a map that is not null, because the id is read with map.get.
     */
    public static TicketUsedCar fromOQSMap(Map<String, ?> map) {
        TicketUsedCar entity = new TicketUsedCar();
        entity.setId(TypeUtils.castToLong(map.get("id")));
        return entity;
    }
}
