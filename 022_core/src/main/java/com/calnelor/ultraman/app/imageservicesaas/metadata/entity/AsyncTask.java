/*
 * Carries one AsyncTask record and converts it to and from a flat map keyed by snake_case column
 * names. toOQSMap copies only the non-null fields and turns createTime into a timestamp through
 * BocpGenUtils. fromOQSMap reads each key back with fastjson TypeUtils casts, so a key left out on
 * write comes back as null. Lombok @Data supplies the getters and setters that both directions
 * use.
 */
package com.calnelor.ultraman.app.imageservicesaas.metadata.entity;

import com.alibaba.fastjson.util.TypeUtils;
import com.calnelor.ultraman.bocp.gen.obj.MetadataConvertable;
import com.calnelor.ultraman.bocp.gen.util.BocpGenUtils;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;

/** Generated entity AsyncTask of the image service. */
@Data
public class AsyncTask implements MetadataConvertable {

    private String billCode;
    private String channelCode;
    /**
     * Written as BocpGenUtils.toTimestamp(createTime) and read back by casting create_time to Long
     * before BocpGenUtils.toLocalDateTime, so the value stored under that key must be one
     * castToLong accepts.
     */
    private java.time.LocalDateTime createTime;
    private Long createUserId;
    private String createUserName;
    private Long id;
    private String mq;
    private String status;
    private Long taskCount;
    private String taskNo;
    private String tenantCode;
    private Long tenantId;

    @Override
    public Map<String, Object> toOQSMap() {
        // Each call builds a new HashMap, so key order carries no meaning and a caller can change
        // the result without touching the entity.
        Map<String, Object> map = new HashMap<>();
        if (billCode != null) map.put("bill_code", billCode);
        if (channelCode != null) map.put("channel_code", channelCode);
        if (createTime != null) map.put("create_time", BocpGenUtils.toTimestamp(createTime));
        if (createUserId != null) map.put("create_user_id", createUserId);
        if (createUserName != null) map.put("create_user_name", createUserName);
        if (id != null) map.put("id", id);
        if (mq != null) map.put("mq", mq);
        if (status != null) map.put("status", status);
        if (taskCount != null) map.put("task_count", taskCount);
        if (taskNo != null) map.put("task_no", taskNo);
        if (tenantCode != null) map.put("tenant_code", tenantCode);
        if (tenantId != null) map.put("tenant_id", tenantId);
        return map;
    }

    /**
     * A null map throws NullPointerException; a number such as Integer 5 under task_count becomes
     * 5L, and a missing key leaves its field null.
     */
    public static AsyncTask fromOQSMap(Map<String, ?> map) {
        AsyncTask entity = new AsyncTask();
        entity.setBillCode(TypeUtils.castToString(map.get("bill_code")));
        entity.setChannelCode(TypeUtils.castToString(map.get("channel_code")));
        entity.setCreateTime(BocpGenUtils.toLocalDateTime(TypeUtils.castToLong(map.get("create_time"))));
        entity.setCreateUserId(TypeUtils.castToLong(map.get("create_user_id")));
        entity.setCreateUserName(TypeUtils.castToString(map.get("create_user_name")));
        entity.setId(TypeUtils.castToLong(map.get("id")));
        entity.setMq(TypeUtils.castToString(map.get("mq")));
        entity.setStatus(TypeUtils.castToString(map.get("status")));
        entity.setTaskCount(TypeUtils.castToLong(map.get("task_count")));
        entity.setTaskNo(TypeUtils.castToString(map.get("task_no")));
        entity.setTenantCode(TypeUtils.castToString(map.get("tenant_code")));
        entity.setTenantId(TypeUtils.castToLong(map.get("tenant_id")));
        return entity;
    }
}
