/*
 * Converts a status-change log record between a bean and a snake_case map. Most fields pass
 * through as strings or Longs. createTime is the exception: it is written through
 * BocpGenUtils.toTimestamp and read back as a Long before BocpGenUtils.toLocalDateTime rebuilds
 * it. Every key that toOQSMap writes is read by fromOQSMap under the same name, so the two methods
 * must change together.
 */
package com.calnelor.imagesaas.entity;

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
    private String businessType;
    private String changeDesc;
    /**
     * The map never holds this LocalDateTime itself, only what BocpGenUtils.toTimestamp returns
     * for it.
     */
    private java.time.LocalDateTime createTime;
    private Long id;
    private String newStatus;
    private String operatorName;
    private String origStatus;
    private String remark;
    private String tenant;

    @Override
    public Map<String, Object> toOQSMap() {
        Map<String, Object> map = new HashMap<>();
        if (businessCode != null) map.put("business_code", businessCode);
        if (businessId != null) map.put("business_id", businessId);
        if (businessType != null) map.put("business_type", businessType);
        if (changeDesc != null) map.put("change_desc", changeDesc);
        // The null check comes before the conversion, so toTimestamp is only called with a real
        // value.
        if (createTime != null) map.put("create_time", BocpGenUtils.toTimestamp(createTime));
        if (id != null) map.put("id", id);
        if (newStatus != null) map.put("new_status", newStatus);
        if (operatorName != null) map.put("operator_name", operatorName);
        if (origStatus != null) map.put("orig_status", origStatus);
        if (remark != null) map.put("remark", remark);
        if (tenant != null) map.put("tenant", tenant);
        return map;
    }

    /**
     * There is no null or empty guard here. A null map throws, and an empty map gives an entity
     * with every field null.
     */
    public static BusinessLog fromOQSMap(Map<String, ?> map) {
        BusinessLog entity = new BusinessLog();
        entity.setBusinessCode(TypeUtils.castToString(map.get("business_code")));
        entity.setBusinessId(TypeUtils.castToLong(map.get("business_id")));
        entity.setBusinessType(TypeUtils.castToString(map.get("business_type")));
        entity.setChangeDesc(TypeUtils.castToString(map.get("change_desc")));
        // The stored value goes through castToLong first, so create_time must be numeric or a
        // numeric string. When the key is absent, the null Long is passed on to toLocalDateTime as
        // it is.
        entity.setCreateTime(BocpGenUtils.toLocalDateTime(TypeUtils.castToLong(map.get("create_time"))));
        entity.setId(TypeUtils.castToLong(map.get("id")));
        entity.setNewStatus(TypeUtils.castToString(map.get("new_status")));
        entity.setOperatorName(TypeUtils.castToString(map.get("operator_name")));
        entity.setOrigStatus(TypeUtils.castToString(map.get("orig_status")));
        entity.setRemark(TypeUtils.castToString(map.get("remark")));
        entity.setTenant(TypeUtils.castToString(map.get("tenant")));
        return entity;
    }
}
