/*
 * Holds one ticket record (batch, bill and ticket codes, check states, creator and scanner
 * details, tenant and image links) and converts it to and from a flat map keyed by snake_case
 * codes. toOQSMap copies each non-null field and passes the two LocalDateTime fields through
 * BocpGenUtils.toTimestamp. fromOQSMap reverses this: it casts the stored value to Long and hands
 * it to BocpGenUtils.toLocalDateTime. The two methods share only their key strings, so a key
 * renamed in one must be renamed in the other for a round trip to keep that field.
 */
package com.calnelor.imagesaas.entity;

import com.alibaba.fastjson.util.TypeUtils;
import com.calnelor.ultraman.bocp.gen.obj.MetadataConvertable;
import com.calnelor.ultraman.bocp.gen.util.BocpGenUtils;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;

/** Generated entity TicketVirtual of the image service. */
@Data
public class TicketVirtual implements MetadataConvertable {

    private String batchNo;
    private String billCode;
    private String checkSignStatus;
    private String checkStatus;
    /**
     * createTime and scanTime are the only LocalDateTime fields; every other field is a String or
     * a Long.
     */
    private java.time.LocalDateTime createTime;
    private String createUserCode;
    private Long createUserId;
    private String createUserName;
    private Long id;
    private Long imageId;
    private String invoiceType;
    /**
     * isHooked and isPublic are kept as String, not Boolean, so they pass through the map
     * unchanged as text.
     */
    private String isHooked;
    private String isPublic;
    private java.time.LocalDateTime scanTime;
    private Long scanUserId;
    private String scanUserName;
    private String systemSource;
    private String tenantCode;
    private Long tenantId;
    private String ticketCode;

    @Override
    public Map<String, Object> toOQSMap() {
        // A null field adds no key, so an entity with all twenty fields null gives an empty map.
        Map<String, Object> map = new HashMap<>();
        if (batchNo != null) map.put("batch_no", batchNo);
        if (billCode != null) map.put("bill_code", billCode);
        if (checkSignStatus != null) map.put("check_sign_status", checkSignStatus);
        if (checkStatus != null) map.put("check_status", checkStatus);
        // The map receives the value returned by BocpGenUtils.toTimestamp, not the LocalDateTime
        // itself, so code reading "create_time" from the map sees that converted form.
        if (createTime != null) map.put("create_time", BocpGenUtils.toTimestamp(createTime));
        if (createUserCode != null) map.put("create_user_code", createUserCode);
        if (createUserId != null) map.put("create_user_id", createUserId);
        if (createUserName != null) map.put("create_user_name", createUserName);
        if (id != null) map.put("id", id);
        if (imageId != null) map.put("image_id", imageId);
        if (invoiceType != null) map.put("invoice_type", invoiceType);
        if (isHooked != null) map.put("is_hooked", isHooked);
        if (isPublic != null) map.put("is_public", isPublic);
        if (scanTime != null) map.put("scan_time", BocpGenUtils.toTimestamp(scanTime));
        if (scanUserId != null) map.put("scan_user_id", scanUserId);
        if (scanUserName != null) map.put("scan_user_name", scanUserName);
        if (systemSource != null) map.put("system_source", systemSource);
        if (tenantCode != null) map.put("tenant_code", tenantCode);
        if (tenantId != null) map.put("tenant_id", tenantId);
        if (ticketCode != null) map.put("ticket_code", ticketCode);
        return map;
    }

    public static TicketVirtual fromOQSMap(Map<String, ?> map) {
        // Each key is read with map.get, so a missing key leaves its field null, and a null map
        // throws NullPointerException on the first get.
        TicketVirtual entity = new TicketVirtual();
        entity.setBatchNo(TypeUtils.castToString(map.get("batch_no")));
        entity.setBillCode(TypeUtils.castToString(map.get("bill_code")));
        entity.setCheckSignStatus(TypeUtils.castToString(map.get("check_sign_status")));
        entity.setCheckStatus(TypeUtils.castToString(map.get("check_status")));
        // The stored value is first cast to Long and only then turned back into a LocalDateTime by
        // BocpGenUtils, undoing the toTimestamp step in toOQSMap.
        entity.setCreateTime(BocpGenUtils.toLocalDateTime(TypeUtils.castToLong(map.get("create_time"))));
        entity.setCreateUserCode(TypeUtils.castToString(map.get("create_user_code")));
        entity.setCreateUserId(TypeUtils.castToLong(map.get("create_user_id")));
        entity.setCreateUserName(TypeUtils.castToString(map.get("create_user_name")));
        entity.setId(TypeUtils.castToLong(map.get("id")));
        entity.setImageId(TypeUtils.castToLong(map.get("image_id")));
        entity.setInvoiceType(TypeUtils.castToString(map.get("invoice_type")));
        entity.setIsHooked(TypeUtils.castToString(map.get("is_hooked")));
        entity.setIsPublic(TypeUtils.castToString(map.get("is_public")));
        // scanTime takes the same Long-then-LocalDateTime path as createTime.
        entity.setScanTime(BocpGenUtils.toLocalDateTime(TypeUtils.castToLong(map.get("scan_time"))));
        entity.setScanUserId(TypeUtils.castToLong(map.get("scan_user_id")));
        entity.setScanUserName(TypeUtils.castToString(map.get("scan_user_name")));
        entity.setSystemSource(TypeUtils.castToString(map.get("system_source")));
        entity.setTenantCode(TypeUtils.castToString(map.get("tenant_code")));
        entity.setTenantId(TypeUtils.castToLong(map.get("tenant_id")));
        entity.setTicketCode(TypeUtils.castToString(map.get("ticket_code")));
        return entity;
    }
}
