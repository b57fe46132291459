/*
 * Copies a ticket source file record between the entity and the metadata-store map: its tenant,
 * file location and type, and the invoice number, code and type. Null fields are omitted on write.
 * On read each key is cast back, two to Long and the rest to String, so an absent key leaves its
 * field null.
 */
package com.calnelor.ultraman.app.imageservicesaas.metadata.entity;

import com.alibaba.fastjson.util.TypeUtils;
import com.calnelor.ultraman.bocp.gen.obj.MetadataConvertable;
import com.calnelor.ultraman.bocp.gen.util.BocpGenUtils;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;

/** Generated entity TicketSourceFile of the image service. */
@Data
public class TicketSourceFile implements MetadataConvertable {

    private Long id;
    private Long tenantId;
    private String fileUrl;
    private String fileType;
    private String invoiceNo;
    private String invoiceCode;
    private String invoiceType;

    @Override
    public Map<String, Object> toOQSMap() {
        Map<String, Object> map = new HashMap<>();
        if (id != null) map.put("id", id);
        if (tenantId != null) map.put("tenant_id", tenantId);
        if (fileUrl != null) map.put("file_url", fileUrl);
        if (fileType != null) map.put("file_type", fileType);
        if (invoiceNo != null) map.put("invoice_no", invoiceNo);
        if (invoiceCode != null) map.put("invoice_code", invoiceCode);
        if (invoiceType != null) map.put("invoice_type", invoiceType);
        return map;
    }

    /**
     * The map must not be null. Values of another type are converted, so a stored Integer tenant
     * id of 3 becomes 3L, and a number under invoice_no becomes its string form.
     */
    public static TicketSourceFile fromOQSMap(Map<String, ?> map) {
        TicketSourceFile entity = new TicketSourceFile();
        entity.setId(TypeUtils.castToLong(map.get("id")));
        entity.setTenantId(TypeUtils.castToLong(map.get("tenant_id")));
        entity.setFileUrl(TypeUtils.castToString(map.get("file_url")));
        entity.setFileType(TypeUtils.castToString(map.get("file_type")));
        entity.setInvoiceNo(TypeUtils.castToString(map.get("invoice_no")));
        entity.setInvoiceCode(TypeUtils.castToString(map.get("invoice_code")));
        entity.setInvoiceType(TypeUtils.castToString(map.get("invoice_type")));
        return entity;
    }
}
