/*
 * Carries one ImageFile record and converts it to and from a snake_case map. The record holds a
 * bill code, business file type, creator, the file's MD5 and suffix, transform flag, result and
 * status, a task id and a tenant. toOQSMap writes only the non-null fields. fromOQSMap rebuilds
 * the entity through Lombok setters, casting createUserId and id to Long and every other key to
 * String.
 */
package com.calnelor.ultraman.app.imageservicesaas.metadata.entity;

import com.alibaba.fastjson.util.TypeUtils;
import com.calnelor.ultraman.bocp.gen.obj.MetadataConvertable;
import com.calnelor.ultraman.bocp.gen.util.BocpGenUtils;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;

/** Generated entity ImageFile of the image service. */
@Data
public class ImageFile implements MetadataConvertable {

    private String billCode;
    private String businessFileType;
    private Long createUserId;
    private String createUserName;
    /**
     * fileMd5 is stored as given, and nothing here computes or checks it against the file.
     */
    private String fileMd5;
    private String fileSuffix;
    private Long id;
    /**
     * isTransform and transformStatus are free text, and no dictionary restricts their values
     * here.
     */
    private String isTransform;
    /**
     * taskId and tenant are text, and castToString turns a stored number such as 88 into "88".
     */
    private String taskId;
    private String tenant;
    private String transformResultCode;
    private String transformStatus;

    @Override
    public Map<String, Object> toOQSMap() {
        // Only set fields become keys, so an ImageFile with just fileSuffix "pdf" maps to a single
        // entry.
        Map<String, Object> map = new HashMap<>();
        if (billCode != null) map.put("bill_code", billCode);
        if (businessFileType != null) map.put("business_file_type", businessFileType);
        if (createUserId != null) map.put("create_user_id", createUserId);
        if (createUserName != null) map.put("create_user_name", createUserName);
        if (fileMd5 != null) map.put("file_md5", fileMd5);
        if (fileSuffix != null) map.put("file_suffix", fileSuffix);
        if (id != null) map.put("id", id);
        if (isTransform != null) map.put("is_transform", isTransform);
        if (taskId != null) map.put("task_id", taskId);
        if (tenant != null) map.put("tenant", tenant);
        if (transformResultCode != null) map.put("transform_result_code", transformResultCode);
        if (transformStatus != null) map.put("transform_status", transformStatus);
        return map;
    }

    /**
     * A null map throws NullPointerException; a missing key leaves its field null.
     */
    public static ImageFile fromOQSMap(Map<String, ?> map) {
        ImageFile entity = new ImageFile();
        entity.setBillCode(TypeUtils.castToString(map.get("bill_code")));
        entity.setBusinessFileType(TypeUtils.castToString(map.get("business_file_type")));
        entity.setCreateUserId(TypeUtils.castToLong(map.get("create_user_id")));
        entity.setCreateUserName(TypeUtils.castToString(map.get("create_user_name")));
        entity.setFileMd5(TypeUtils.castToString(map.get("file_md5")));
        entity.setFileSuffix(TypeUtils.castToString(map.get("file_suffix")));
        entity.setId(TypeUtils.castToLong(map.get("id")));
        entity.setIsTransform(TypeUtils.castToString(map.get("is_transform")));
        entity.setTaskId(TypeUtils.castToString(map.get("task_id")));
        entity.setTenant(TypeUtils.castToString(map.get("tenant")));
        entity.setTransformResultCode(TypeUtils.castToString(map.get("transform_result_code")));
        entity.setTransformStatus(TypeUtils.castToString(map.get("transform_status")));
        return entity;
    }
}
