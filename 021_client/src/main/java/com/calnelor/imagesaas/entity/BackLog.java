/*
 * Converts a record with two Long ids and two text fields to and from a snake_case map. Nulls are
 * left out on the way out, and each value is cast back to the field's type on the way in.
 */
package com.calnelor.imagesaas.entity;

import com.alibaba.fastjson.util.TypeUtils;
import com.calnelor.ultraman.bocp.gen.obj.MetadataConvertable;
import com.calnelor.ultraman.bocp.gen.util.BocpGenUtils;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;

/** Generated entity BackLog of the image service. */
@Data
public class BackLog implements MetadataConvertable {

    private Long areaId;
    private Long id;
    private String invoiceNo;
    private String remark;

    @Override
    public Map<String, Object> toOQSMap() {
        Map<String, Object> map = new HashMap<>();
        // With only areaId set to 5, the map is {area_id=5}, and the other three keys are absent.
        if (areaId != null) map.put("area_id", areaId);
        if (id != null) map.put("id", id);
        if (invoiceNo != null) map.put("invoice_no", invoiceNo);
        if (remark != null) map.put("remark", remark);
        return map;
    }

    public static BackLog fromOQSMap(Map<String, ?> map) {
        BackLog entity = new BackLog();
        // castToLong accepts a Long, any other Number or a numeric String, so 5 and "5" both
        // become 5L. A missing key stays null.
        entity.setAreaId(TypeUtils.castToLong(map.get("area_id")));
        entity.setId(TypeUtils.castToLong(map.get("id")));
        entity.setInvoiceNo(TypeUtils.castToString(map.get("invoice_no")));
        entity.setRemark(TypeUtils.castToString(map.get("remark")));
        return entity;
    }
}
