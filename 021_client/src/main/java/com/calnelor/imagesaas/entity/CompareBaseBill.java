/*
 * Converts a minimal bill record, a bill code plus two Long ids, to and from a snake_case map,
 * skipping nulls on write and casting on read.
 */
package com.calnelor.imagesaas.entity;

import com.alibaba.fastjson.util.TypeUtils;
import com.calnelor.ultraman.bocp.gen.obj.MetadataConvertable;
import com.calnelor.ultraman.bocp.gen.util.BocpGenUtils;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;

/** Generated entity CompareBaseBill of the image service. */
@Data
public class CompareBaseBill implements MetadataConvertable {

    private String billCode;
    private Long id;
    private Long tenantId;

    @Override
    public Map<String, Object> toOQSMap() {
        Map<String, Object> map = new HashMap<>();
        // With billCode "B1" and tenantId 7 set, the map is {bill_code=B1, tenant_id=7}.
        if (billCode != null) map.put("bill_code", billCode);
        if (id != null) map.put("id", id);
        if (tenantId != null) map.put("tenant_id", tenantId);
        return map;
    }

    /**
     * There is no guard, so a null map throws. Numeric strings under id or tenant_id are parsed to
     * Long.
     */
    public static CompareBaseBill fromOQSMap(Map<String, ?> map) {
        CompareBaseBill entity = new CompareBaseBill();
        entity.setBillCode(TypeUtils.castToString(map.get("bill_code")));
        entity.setId(TypeUtils.castToLong(map.get("id")));
        entity.setTenantId(TypeUtils.castToLong(map.get("tenant_id")));
        return entity;
    }
}
