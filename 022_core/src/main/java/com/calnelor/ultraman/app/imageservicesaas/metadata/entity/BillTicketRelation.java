/*
 * Links a bill code to a record id and a scan creation time, and converts these three fields to
 * and from a snake_case map. Only non-null fields are written, and the time passes through
 * BocpGenUtils timestamp helpers in each direction.
 */
package com.calnelor.ultraman.app.imageservicesaas.metadata.entity;

import com.alibaba.fastjson.util.TypeUtils;
import com.calnelor.ultraman.bocp.gen.obj.MetadataConvertable;
import com.calnelor.ultraman.bocp.gen.util.BocpGenUtils;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;

/** Generated entity BillTicketRelation of the image service. */
@Data
public class BillTicketRelation implements MetadataConvertable {

    private String billCode;
    private Long id;
    private java.time.LocalDateTime scanCreateTime;

    @Override
    public Map<String, Object> toOQSMap() {
        Map<String, Object> map = new HashMap<>();
        if (billCode != null) map.put("bill_code", billCode);
        if (id != null) map.put("id", id);
        if (scanCreateTime != null) map.put("scan_create_time", BocpGenUtils.toTimestamp(scanCreateTime));
        return map;
    }

    public static BillTicketRelation fromOQSMap(Map<String, ?> map) {
        BillTicketRelation entity = new BillTicketRelation();
        entity.setBillCode(TypeUtils.castToString(map.get("bill_code")));
        entity.setId(TypeUtils.castToLong(map.get("id")));
        // An absent scan_create_time is cast to a null Long before it reaches toLocalDateTime.
        entity.setScanCreateTime(BocpGenUtils.toLocalDateTime(TypeUtils.castToLong(map.get("scan_create_time"))));
        return entity;
    }
}
