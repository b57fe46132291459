/*
 * Carries one BackLog record, with amounts, invoice and party fields, scan details and ten ext
 * text slots, and converts it to and from a flat map keyed by snake_case names. toOQSMap puts only
 * the non-null fields, passing BigDecimal amounts through unchanged and turning scanTime into a
 * timestamp with BocpGenUtils. fromOQSMap rebuilds an entity through the Lombok setters, casting
 * each key with fastjson TypeUtils. The String, Long and BigDecimal fields survive a write
 * followed by a read unchanged, and a field missing from the map is left null.
 */
package com.calnelor.ultraman.app.imageservicesaas.metadata.entity;

import com.alibaba.fastjson.util.TypeUtils;
import com.calnelor.ultraman.bocp.gen.obj.MetadataConvertable;
import com.calnelor.ultraman.bocp.gen.util.BocpGenUtils;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;

/** Generated entity BackLog of the image service. */
@Data
public class BackLog implements MetadataConvertable {

    /**
     * BigDecimal holds amounts exactly; on read, castToBigDecimal also accepts a plain number or
     * numeric text, so "12.30" becomes 12.30 with its two-digit scale kept.
     */
    private java.math.BigDecimal amountWithoutTax;
    private java.math.BigDecimal amountWithTax;
    /**
     * areasId (Long, key areas_id) and areaId (String, key area_id) are separate fields with
     * separate keys, so setting one never fills the other.
     */
    private Long areasId;
    private String areaCode;
    private String areaId;
    private String areaName;
    private String batchNo;
    private String billCode;
    private String billEntityCode;
    private String billTypeCode;
    private Long createUserId;
    private String createUserName;
    private String deleteFlag;
    /**
     * ext1 to ext10 are untyped text slots written under keys of the same names; fields are listed
     * in string order, which is why ext10 sits between ext1 and ext2.
     */
    private String ext1;
    private String ext10;
    private String ext2;
    private String ext3;
    private String ext4;
    private String ext5;
    private String ext6;
    private String ext7;
    private String ext8;
    private String ext9;
    private Long id;
    private String invoiceCode;
    /**
     * invoiceDate is plain text and goes into the map as it is, unlike scanTime, which is
     * converted on the way out and back.
     */
    private String invoiceDate;
    private String invoiceNo;
    private String invoiceType;
    private String purchaserName;
    private String purchaserTaxNo;
    private String remark;
    /**
     * Written through BocpGenUtils.toTimestamp and read back by casting scan_time to Long before
     * BocpGenUtils.toLocalDateTime, so the stored form must be one castToLong accepts.
     */
    private java.time.LocalDateTime scanTime;
    private Long scanUserId;
    private String scanUserName;
    private String sellerName;
    private String sellerTaxNo;
    private String serialNumber;
    private java.math.BigDecimal taxAmount;
    private String tenantCode;
    private Long tenantId;
    private Long updateUserId;
    private String updateUserName;

    @Override
    public Map<String, Object> toOQSMap() {
        // Each field is checked on its own, so the map holds only the keys whose fields are set; a
        // BackLog with just id 9 and remark "x" yields exactly two entries.
        Map<String, Object> map = new HashMap<>();
        if (amountWithoutTax != null) map.put("amount_without_tax", amountWithoutTax);
        if (amountWithTax != null) map.put("amount_with_tax", amountWithTax);
        if (areasId != null) map.put("areas_id", areasId);
        if (areaCode != null) map.put("area_code", areaCode);
        if (areaId != null) map.put("area_id", areaId);
        if (areaName != null) map.put("area_name", areaName);
        if (batchNo != null) map.put("batch_no", batchNo);
        if (billCode != null) map.put("bill_code", billCode);
        if (billEntityCode != null) map.put("bill_entity_code", billEntityCode);
        if (billTypeCode != null) map.put("bill_type_code", billTypeCode);
        if (createUserId != null) map.put("create_user_id", createUserId);
        if (createUserName != null) map.put("create_user_name", createUserName);
        if (deleteFlag != null) map.put("delete_flag", deleteFlag);
        if (ext1 != null) map.put("ext1", ext1);
        if (ext10 != null) map.put("ext10", ext10);
        if (ext2 != null) map.put("ext2", ext2);
        if (ext3 != null) map.put("ext3", ext3);
        if (ext4 != null) map.put("ext4", ext4);
        if (ext5 != null) map.put("ext5", ext5);
        if (ext6 != null) map.put("ext6", ext6);
        if (ext7 != null) map.put("ext7", ext7);
        if (ext8 != null) map.put("ext8", ext8);
        if (ext9 != null) map.put("ext9", ext9);
        if (id != null) map.put("id", id);
        if (invoiceCode != null) map.put("invoice_code", invoiceCode);
        if (invoiceDate != null) map.put("invoice_date", invoiceDate);
        if (invoiceNo != null) map.put("invoice_no", invoiceNo);
        if (invoiceType != null) map.put("invoice_type", invoiceType);
        if (purchaserName != null) map.put("purchaser_name", purchaserName);
        if (purchaserTaxNo != null) map.put("purchaser_tax_no", purchaserTaxNo);
        if (remark != null) map.put("remark", remark);
        if (scanTime != null) map.put("scan_time", BocpGenUtils.toTimestamp(scanTime));
        if (scanUserId != null) map.put("scan_user_id", scanUserId);
        if (scanUserName != null) map.put("scan_user_name", scanUserName);
        if (sellerName != null) map.put("seller_name", sellerName);
        if (sellerTaxNo != null) map.put("seller_tax_no", sellerTaxNo);
        if (serialNumber != null) map.put("serial_number", serialNumber);
        if (taxAmount != null) map.put("tax_amount", taxAmount);
        if (tenantCode != null) map.put("tenant_code", tenantCode);
        if (tenantId != null) map.put("tenant_id", tenantId);
        if (updateUserId != null) map.put("update_user_id", updateUserId);
        if (updateUserName != null) map.put("update_user_name", updateUserName);
        return map;
    }

    /**
     * A null map throws NullPointerException. Keys are cast one after another, so a single value
     * that castToLong or castToBigDecimal cannot convert stops the whole read with an exception
     * and no entity is returned.
     */
    public static BackLog fromOQSMap(Map<String, ?> map) {
        BackLog entity = new BackLog();
        // castToBigDecimal returns a BigDecimal unchanged and converts other numbers, so Integer
        // 100 under amount_without_tax gives 100.
        entity.setAmountWithoutTax(TypeUtils.castToBigDecimal(map.get("amount_without_tax")));
        entity.setAmountWithTax(TypeUtils.castToBigDecimal(map.get("amount_with_tax")));
        entity.setAreasId(TypeUtils.castToLong(map.get("areas_id")));
        entity.setAreaCode(TypeUtils.castToString(map.get("area_code")));
        entity.setAreaId(TypeUtils.castToString(map.get("area_id")));
        entity.setAreaName(TypeUtils.castToString(map.get("area_name")));
        entity.setBatchNo(TypeUtils.castToString(map.get("batch_no")));
        entity.setBillCode(TypeUtils.castToString(map.get("bill_code")));
        entity.setBillEntityCode(TypeUtils.castToString(map.get("bill_entity_code")));
        entity.setBillTypeCode(TypeUtils.castToString(map.get("bill_type_code")));
        entity.setCreateUserId(TypeUtils.castToLong(map.get("create_user_id")));
        entity.setCreateUserName(TypeUtils.castToString(map.get("create_user_name")));
        entity.setDeleteFlag(TypeUtils.castToString(map.get("delete_flag")));
        entity.setExt1(TypeUtils.castToString(map.get("ext1")));
        entity.setExt10(TypeUtils.castToString(map.get("ext10")));
        entity.setExt2(TypeUtils.castToString(map.get("ext2")));
        entity.setExt3(TypeUtils.castToString(map.get("ext3")));
        entity.setExt4(TypeUtils.castToString(map.get("ext4")));
        entity.setExt5(TypeUtils.castToString(map.get("ext5")));
        entity.setExt6(TypeUtils.castToString(map.get("ext6")));
        entity.setExt7(TypeUtils.castToString(map.get("ext7")));
        entity.setExt8(TypeUtils.castToString(map.get("ext8")));
        entity.setExt9(TypeUtils.castToString(map.get("ext9")));
        // castToLong accepts numeric text as well as numbers, so "42" under id gives 42L.
        entity.setId(TypeUtils.castToLong(map.get("id")));
        entity.setInvoiceCode(TypeUtils.castToString(map.get("invoice_code")));
        entity.setInvoiceDate(TypeUtils.castToString(map.get("invoice_date")));
        entity.setInvoiceNo(TypeUtils.castToString(map.get("invoice_no")));
        entity.setInvoiceType(TypeUtils.castToString(map.get("invoice_type")));
        entity.setPurchaserName(TypeUtils.castToString(map.get("purchaser_name")));
        entity.setPurchaserTaxNo(TypeUtils.castToString(map.get("purchaser_tax_no")));
        entity.setRemark(TypeUtils.castToString(map.get("remark")));
        // The cast to Long runs before the date conversion, so an absent scan_time reaches
        // toLocalDateTime as null.
        entity.setScanTime(BocpGenUtils.toLocalDateTime(TypeUtils.castToLong(map.get("scan_time"))));
        entity.setScanUserId(TypeUtils.castToLong(map.get("scan_user_id")));
        entity.setScanUserName(TypeUtils.castToString(map.get("scan_user_name")));
        entity.setSellerName(TypeUtils.castToString(map.get("seller_name")));
        entity.setSellerTaxNo(TypeUtils.castToString(map.get("seller_tax_no")));
        entity.setSerialNumber(TypeUtils.castToString(map.get("serial_number")));
        entity.setTaxAmount(TypeUtils.castToBigDecimal(map.get("tax_amount")));
        entity.setTenantCode(TypeUtils.castToString(map.get("tenant_code")));
        entity.setTenantId(TypeUtils.castToLong(map.get("tenant_id")));
        entity.setUpdateUserId(TypeUtils.castToLong(map.get("update_user_id")));
        entity.setUpdateUserName(TypeUtils.castToString(map.get("update_user_name")));
        return entity;
    }
}
