/*
 * Carries one CompareImage record and converts it to and from a snake_case map. The record holds
 * batch and bill codes, creator details, exception state, file name, order, type and URL handles,
 * image source and type, several flags, and the tenant. toOQSMap writes only the non-null fields
 * and converts createTime via BocpGenUtils.toTimestamp. fromOQSMap rebuilds the entity through
 * Lombok setters with fastjson TypeUtils casts, leaving any missing key as null.
 */
package com.calnelor.ultraman.app.imageservicesaas.metadata.entity;

import com.alibaba.fastjson.util.TypeUtils;
import com.calnelor.ultraman.bocp.gen.obj.MetadataConvertable;
import com.calnelor.ultraman.bocp.gen.util.BocpGenUtils;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;

/** Generated entity CompareImage of the image service. */
@Data
public class CompareImage implements MetadataConvertable {

    private String batchNo;
    private String billCode;
    /**
     * Read back by casting create_time to Long before BocpGenUtils.toLocalDateTime, so whatever
     * toTimestamp stores must be one castToLong accepts.
     */
    private java.time.LocalDateTime createTime;
    private String createUserCode;
    private Long createUserId;
    private String createUserName;
    private String exceptionInfo;
    private String exceptionStatus;
    private String fileName;
    /**
     * fileOrder is held as text, so comparing two values with compareTo puts "10" before "2".
     */
    private String fileOrder;
    private String fileTypeHandle;
    private String fileUrlHandle;
    private Long id;
    private String imageSource;
    private String imageType;
    /**
     * isPublic, recStatus, requireOcrFlag and exceptionStatus are plain strings, and nothing here
     * limits them to the codes of a dictionary such as YesNo.
     */
    private String isPublic;
    private String recStatus;
    private String requireOcrFlag;
    private Long tenantId;

    @Override
    public Map<String, Object> toOQSMap() {
        // Only set fields become keys, so a CompareImage with just billCode "B7" and tenantId 3
        // maps to exactly bill_code and tenant_id.
        Map<String, Object> map = new HashMap<>();
        if (batchNo != null) map.put("batch_no", batchNo);
        if (billCode != null) map.put("bill_code", billCode);
        if (createTime != null) map.put("create_time", BocpGenUtils.toTimestamp(createTime));
        if (createUserCode != null) map.put("create_user_code", createUserCode);
        if (createUserId != null) map.put("create_user_id", createUserId);
        if (createUserName != null) map.put("create_user_name", createUserName);
        if (exceptionInfo != null) map.put("exception_info", exceptionInfo);
        if (exceptionStatus != null) map.put("exception_status", exceptionStatus);
        if (fileName != null) map.put("file_name", fileName);
        if (fileOrder != null) map.put("file_order", fileOrder);
        if (fileTypeHandle != null) map.put("file_type_handle", fileTypeHandle);
        if (fileUrlHandle != null) map.put("file_url_handle", fileUrlHandle);
        if (id != null) map.put("id", id);
        if (imageSource != null) map.put("image_source", imageSource);
        if (imageType != null) map.put("image_type", imageType);
        if (isPublic != null) map.put("is_public", isPublic);
        if (recStatus != null) map.put("rec_status", recStatus);
        if (requireOcrFlag != null) map.put("require_ocr_flag", requireOcrFlag);
        if (tenantId != null) map.put("tenant_id", tenantId);
        return map;
    }

    /**
     * A null map throws NullPointerException; a value under create_user_id, id or tenant_id that
     * castToLong cannot convert ends the read with an exception.
     */
    public static CompareImage fromOQSMap(Map<String, ?> map) {
        CompareImage entity = new CompareImage();
        entity.setBatchNo(TypeUtils.castToString(map.get("batch_no")));
        entity.setBillCode(TypeUtils.castToString(map.get("bill_code")));
        // An absent create_time is cast to a null Long before it reaches toLocalDateTime.
        entity.setCreateTime(BocpGenUtils.toLocalDateTime(TypeUtils.castToLong(map.get("create_time"))));
        entity.setCreateUserCode(TypeUtils.castToString(map.get("create_user_code")));
        entity.setCreateUserId(TypeUtils.castToLong(map.get("create_user_id")));
        entity.setCreateUserName(TypeUtils.castToString(map.get("create_user_name")));
        entity.setExceptionInfo(TypeUtils.castToString(map.get("exception_info")));
        entity.setExceptionStatus(TypeUtils.castToString(map.get("exception_status")));
        entity.setFileName(TypeUtils.castToString(map.get("file_name")));
        entity.setFileOrder(TypeUtils.castToString(map.get("file_order")));
        entity.setFileTypeHandle(TypeUtils.castToString(map.get("file_type_handle")));
        entity.setFileUrlHandle(TypeUtils.castToString(map.get("file_url_handle")));
        entity.setId(TypeUtils.castToLong(map.get("id")));
        entity.setImageSource(TypeUtils.castToString(map.get("image_source")));
        entity.setImageType(TypeUtils.castToString(map.get("image_type")));
        entity.setIsPublic(TypeUtils.castToString(map.get("is_public")));
        entity.setRecStatus(TypeUtils.castToString(map.get("rec_status")));
        entity.setRequireOcrFlag(TypeUtils.castToString(map.get("require_ocr_flag")));
        entity.setTenantId(TypeUtils.castToLong(map.get("tenant_id")));
        return entity;
    }
}
