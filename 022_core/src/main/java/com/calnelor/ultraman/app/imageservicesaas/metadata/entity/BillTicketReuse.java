/*
 * Carries one BillTicketReuse record that ties a bill code to a ticket code and ticket id, with a
 * reuse tag, user name and tenant, and converts it to and from a snake_case map. Only non-null
 * fields are written; fromOQSMap casts each key back with fastjson TypeUtils and fills the entity
 * through Lombok setters.
 */
package com.calnelor.ultraman.app.imageservicesaas.metadata.entity;

import com.alibaba.fastjson.util.TypeUtils;
import com.calnelor.ultraman.bocp.gen.obj.MetadataConvertable;
import com.calnelor.ultraman.bocp.gen.util.BocpGenUtils;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;

/** Generated entity BillTicketReuse of the image service. */
@Data
public class BillTicketReuse implements MetadataConvertable {

    private String billCode;
    private Long id;
    private String reuseTag;
    private String reuseUserName;
    /**
     * Stored under the key tenant, not tenant_id; Lombok exposes it as getTenant and setTenant,
     * and getTenantId below is a second, read-only name for the same value.
     */
    private Long tenant;
    private String tenantCode;
    private String ticketCode;
    private Long ticketId;

    /** The tenant of the reuse row, under the name its callers read. */
    public Long getTenantId() {
        return tenant;
    }

    @Override
    public Map<String, Object> toOQSMap() {
        Map<String, Object> map = new HashMap<>();
        if (billCode != null) map.put("bill_code", billCode);
        if (id != null) map.put("id", id);
        if (reuseTag != null) map.put("reuse_tag", reuseTag);
        if (reuseUserName != null) map.put("reuse_user_name", reuseUserName);
        if (tenant != null) map.put("tenant", tenant);
        if (tenantCode != null) map.put("tenant_code", tenantCode);
        if (ticketCode != null) map.put("ticket_code", ticketCode);
        if (ticketId != null) map.put("ticket_id", ticketId);
        return map;
    }

    /**
     * A null map throws NullPointerException; a missing key leaves its field null, and "7" under
     * ticket_id becomes 7L.
     */
    public static BillTicketReuse fromOQSMap(Map<String, ?> map) {
        BillTicketReuse entity = new BillTicketReuse();
        entity.setBillCode(TypeUtils.castToString(map.get("bill_code")));
        entity.setId(TypeUtils.castToLong(map.get("id")));
        entity.setReuseTag(TypeUtils.castToString(map.get("reuse_tag")));
        entity.setReuseUserName(TypeUtils.castToString(map.get("reuse_user_name")));
        entity.setTenant(TypeUtils.castToLong(map.get("tenant")));
        entity.setTenantCode(TypeUtils.castToString(map.get("tenant_code")));
        entity.setTicketCode(TypeUtils.castToString(map.get("ticket_code")));
        entity.setTicketId(TypeUtils.castToLong(map.get("ticket_id")));
        return entity;
    }
}
