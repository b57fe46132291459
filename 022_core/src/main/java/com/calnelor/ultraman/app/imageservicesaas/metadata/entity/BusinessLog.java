/*
 * Carries one BusinessLog record, a business code and id with a creation time, and converts it to
 * and from a snake_case map. toOQSMap skips null fields, and fromOQSMap casts each key back with
 * fastjson TypeUtils.
 */
package com.calnelor.ultraman.app.imageservicesaas.metadata.entity;

import com.alibaba.fastjson.util.TypeUtils;
import com.calnelor.ultraman.bocp.gen.obj.MetadataConvertable;
import com.calnelor.ultraman.bocp.gen.util.BocpGenUtils;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;

/** Generated entity BusinessLog of the image service. */
@Data
public class BusinessLog implements MetadataConvertable {

    private String businessCode;
    private Long businessId;
    private java.time.LocalDateTime createTime;
    private Long id;

    @Override
    public Map<String, Object> toOQSMap() {
        Map<String, Object> map = new HashMap<>();
        if (businessCode != null) map.put("business_code", businessCode);
        if (businessId != null) map.put("business_id", businessId);
        // createTime goes out through BocpGenUtils.toTimestamp and comes back by a cast to Long
        // first, so the stored value must be one castToLong accepts.
        if (createTime != null) map.put("create_time", BocpGenUtils.toTimestamp(createTime));
        if (id != null) map.put("id", id);
        return map;
    }

    public static BusinessLog fromOQSMap(Map<String, ?> map) {
        BusinessLog entity = new BusinessLog();
        entity.setBusinessCode(TypeUtils.castToString(map.get("business_code")));
        entity.setBusinessId(TypeUtils.castToLong(map.get("business_id")));
        entity.setCreateTime(BocpGenUtils.toLocalDateTime(TypeUtils.castToLong(map.get("create_time"))));
        entity.setId(TypeUtils.castToLong(map.get("id")));
        return entity;
    }
}
