/*
 * Converts a ticket relation record, with its creator, tenant, related id, tag and type, to and
 * from the snake_case map of the metadata store. toOQSMap puts only the fields that are not null,
 * and fromOQSMap reads every key back, so fields left null on write come back null on read.
 */
package com.calnelor.ultraman.app.imageservicesaas.metadata.entity;

import com.alibaba.fastjson.util.TypeUtils;
import com.calnelor.ultraman.bocp.gen.obj.MetadataConvertable;
import com.calnelor.ultraman.bocp.gen.util.BocpGenUtils;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;

/** Generated entity TicketRelation of the image service. */
@Data
public class TicketRelation implements MetadataConvertable {

    private java.time.LocalDateTime createTime;
    private Long createUserId;
    private String createUserName;
    private Long id;
    private Long relationId;
    private String relTag;
    private String relType;
    private Long tenantId;

    @Override
    public Map<String, Object> toOQSMap() {
        Map<String, Object> map = new HashMap<>();
        // The time is not stored as a LocalDateTime but passed through BocpGenUtils.toTimestamp,
        // and the matching read step expects a value that can be cast to Long.
        if (createTime != null) map.put("create_time", BocpGenUtils.toTimestamp(createTime));
        if (createUserId != null) map.put("create_user_id", createUserId);
        if (createUserName != null) map.put("create_user_name", createUserName);
        if (id != null) map.put("id", id);
        if (relationId != null) map.put("relation_id", relationId);
        if (relTag != null) map.put("rel_tag", relTag);
        if (relType != null) map.put("rel_type", relType);
        if (tenantId != null) map.put("tenant_id", tenantId);
        return map;
    }

    public static TicketRelation fromOQSMap(Map<String, ?> map) {
        TicketRelation entity = new TicketRelation();
        // This reverses the write: the stored value is cast to Long first and then handed to
        // BocpGenUtils.toLocalDateTime.
        entity.setCreateTime(BocpGenUtils.toLocalDateTime(TypeUtils.castToLong(map.get("create_time"))));
        entity.setCreateUserId(TypeUtils.castToLong(map.get("create_user_id")));
        entity.setCreateUserName(TypeUtils.castToString(map.get("create_user_name")));
        entity.setId(TypeUtils.castToLong(map.get("id")));
        entity.setRelationId(TypeUtils.castToLong(map.get("relation_id")));
        entity.setRelTag(TypeUtils.castToString(map.get("rel_tag")));
        entity.setRelType(TypeUtils.castToString(map.get("rel_type")));
        entity.setTenantId(TypeUtils.castToLong(map.get("tenant_id")));
        return entity;
    }
}
