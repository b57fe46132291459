/*
 * Converts an image-file record, with file identity, ownership, task and transform state, between
 * a bean and a snake_case map. toOQSMap emits one key per non-null field. fromOQSMap reads the
 * same keys back with castToString or castToLong according to each field's type. No field needs
 * BocpGenUtils conversion here. fromOQSMap does not guard against a null map.
 */
package com.calnelor.imagesaas.entity;

import com.alibaba.fastjson.util.TypeUtils;
import com.calnelor.ultraman.bocp.gen.obj.MetadataConvertable;
import com.calnelor.ultraman.bocp.gen.util.BocpGenUtils;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;

/** Generated entity ImageFile of the image service. */
@Data
public class ImageFile implements MetadataConvertable {

    private String attachmentName;
    private String batchNo;
    private String billCode;
    private String billEntityCode;
    private String businessFileType;
    private String createUserCode;
    /**
     * createUserId and tenantId are the numeric fields besides id; every other field is a String.
     */
    private Long createUserId;
    private String createUserName;
    private String ext;
    /**
     * fileKey, fileMd5 and fileUrl are independent strings, and nothing here checks that they
     * describe the same file.
     */
    private String fileKey;
    private String fileMd5;
    private String fileName;
    /**
     * fileOrder is text, so a stored 2 comes back as "2".
     */
    private String fileOrder;
    private String fileSuffix;
    private String fileUrl;
    private Long id;
    /**
     * isPublic, isTransform and requireOcrFlag are flags kept as text, so castToString turns a
     * stored true into "true".
     */
    private String isPublic;
    private String isTransform;
    private String requireOcrFlag;
    private String serialNumber;
    private String systemOrig;
    /**
     * taskId is a String even though it is an id, unlike createUserId; a numeric task id comes
     * back as text.
     */
    private String taskId;
    private String taskType;
    /**
     * tenant, tenantCode and tenantId are written and read under separate keys, and nothing keeps
     * them consistent with one another.
     */
    private String tenant;
    private String tenantCode;
    private Long tenantId;
    /**
     * The five transform fields are plain strings with no state checks; any sequence of statuses
     * is accepted.
     */
    private String transformResultCode;
    private String transformScene;
    private String transformStatus;
    private String transformType;
    private String updateUserName;

    /**
     * For example, a bean with only fileName "a.pdf" and tenantId 9 gives {file_name=a.pdf,
     * tenant_id=9}. Every other key is absent, not null.
     */
    @Override
    public Map<String, Object> toOQSMap() {
        Map<String, Object> map = new HashMap<>();
        if (attachmentName != null) map.put("attachment_name", attachmentName);
        if (batchNo != null) map.put("batch_no", batchNo);
        if (billCode != null) map.put("bill_code", billCode);
        if (billEntityCode != null) map.put("bill_entity_code", billEntityCode);
        if (businessFileType != null) map.put("business_file_type", businessFileType);
        if (createUserCode != null) map.put("create_user_code", createUserCode);
        if (createUserId != null) map.put("create_user_id", createUserId);
        if (createUserName != null) map.put("create_user_name", createUserName);
        if (ext != null) map.put("ext", ext);
        if (fileKey != null) map.put("file_key", fileKey);
        if (fileMd5 != null) map.put("file_md5", fileMd5);
        if (fileName != null) map.put("file_name", fileName);
        if (fileOrder != null) map.put("file_order", fileOrder);
        if (fileSuffix != null) map.put("file_suffix", fileSuffix);
        if (fileUrl != null) map.put("file_url", fileUrl);
        if (id != null) map.put("id", id);
        if (isPublic != null) map.put("is_public", isPublic);
        if (isTransform != null) map.put("is_transform", isTransform);
        if (requireOcrFlag != null) map.put("require_ocr_flag", requireOcrFlag);
        if (serialNumber != null) map.put("serial_number", serialNumber);
        if (systemOrig != null) map.put("system_orig", systemOrig);
        if (taskId != null) map.put("task_id", taskId);
        if (taskType != null) map.put("task_type", taskType);
        if (tenant != null) map.put("tenant", tenant);
        if (tenantCode != null) map.put("tenant_code", tenantCode);
        if (tenantId != null) map.put("tenant_id", tenantId);
        if (transformResultCode != null) map.put("transform_result_code", transformResultCode);
        if (transformScene != null) map.put("transform_scene", transformScene);
        if (transformStatus != null) map.put("transform_status", transformStatus);
        if (transformType != null) map.put("transform_type", transformType);
        if (updateUserName != null) map.put("update_user_name", updateUserName);
        return map;
    }

    /**
     * An empty map yields an entity with all fields null. A null map throws on the first get.
     */
    public static ImageFile fromOQSMap(Map<String, ?> map) {
        ImageFile entity = new ImageFile();
        entity.setAttachmentName(TypeUtils.castToString(map.get("attachment_name")));
        entity.setBatchNo(TypeUtils.castToString(map.get("batch_no")));
        entity.setBillCode(TypeUtils.castToString(map.get("bill_code")));
        entity.setBillEntityCode(TypeUtils.castToString(map.get("bill_entity_code")));
        entity.setBusinessFileType(TypeUtils.castToString(map.get("business_file_type")));
        entity.setCreateUserCode(TypeUtils.castToString(map.get("create_user_code")));
        entity.setCreateUserId(TypeUtils.castToLong(map.get("create_user_id")));
        entity.setCreateUserName(TypeUtils.castToString(map.get("create_user_name")));
        entity.setExt(TypeUtils.castToString(map.get("ext")));
        entity.setFileKey(TypeUtils.castToString(map.get("file_key")));
        entity.setFileMd5(TypeUtils.castToString(map.get("file_md5")));
        entity.setFileName(TypeUtils.castToString(map.get("file_name")));
        entity.setFileOrder(TypeUtils.castToString(map.get("file_order")));
        entity.setFileSuffix(TypeUtils.castToString(map.get("file_suffix")));
        entity.setFileUrl(TypeUtils.castToString(map.get("file_url")));
        // id, createUserId and tenantId accept a Long, another Number or a numeric string, and
        // throw on other text.
        entity.setId(TypeUtils.castToLong(map.get("id")));
        entity.setIsPublic(TypeUtils.castToString(map.get("is_public")));
        entity.setIsTransform(TypeUtils.castToString(map.get("is_transform")));
        entity.setRequireOcrFlag(TypeUtils.castToString(map.get("require_ocr_flag")));
        entity.setSerialNumber(TypeUtils.castToString(map.get("serial_number")));
        entity.setSystemOrig(TypeUtils.castToString(map.get("system_orig")));
        // castToString of a stored number 123 gives "123", so the String field type holds whatever
        // was stored.
        entity.setTaskId(TypeUtils.castToString(map.get("task_id")));
        entity.setTaskType(TypeUtils.castToString(map.get("task_type")));
        entity.setTenant(TypeUtils.castToString(map.get("tenant")));
        entity.setTenantCode(TypeUtils.castToString(map.get("tenant_code")));
        // The Long tenantId is read separately from the two String tenant fields above.
        entity.setTenantId(TypeUtils.castToLong(map.get("tenant_id")));
        entity.setTransformResultCode(TypeUtils.castToString(map.get("transform_result_code")));
        entity.setTransformScene(TypeUtils.castToString(map.get("transform_scene")));
        entity.setTransformStatus(TypeUtils.castToString(map.get("transform_status")));
        entity.setTransformType(TypeUtils.castToString(map.get("transform_type")));
        entity.setUpdateUserName(TypeUtils.castToString(map.get("update_user_name")));
        return entity;
    }
}
