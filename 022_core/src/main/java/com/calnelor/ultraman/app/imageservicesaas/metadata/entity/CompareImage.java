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
    private java.time.LocalDateTime createTime;
    private String exceptionInfo;
    private String exceptionStatus;
    private String fileOrder;
    private String fileTypeHandle;
    private String fileUrlHandle;
    private Long id;
    private String imageType;
    private String recStatus;
    private String requireOcrFlag;
    private Long tenantId;

    @Override
    public Map<String, Object> toOQSMap() {
        Map<String, Object> map = new HashMap<>();
        if (batchNo != null) map.put("batch_no", batchNo);
        if (billCode != null) map.put("bill_code", billCode);
        if (createTime != null) map.put("create_time", BocpGenUtils.toTimestamp(createTime));
        if (exceptionInfo != null) map.put("exception_info", exceptionInfo);
        if (exceptionStatus != null) map.put("exception_status", exceptionStatus);
        if (fileOrder != null) map.put("file_order", fileOrder);
        if (fileTypeHandle != null) map.put("file_type_handle", fileTypeHandle);
        if (fileUrlHandle != null) map.put("file_url_handle", fileUrlHandle);
        if (id != null) map.put("id", id);
        if (imageType != null) map.put("image_type", imageType);
        if (recStatus != null) map.put("rec_status", recStatus);
        if (requireOcrFlag != null) map.put("require_ocr_flag", requireOcrFlag);
        if (tenantId != null) map.put("tenant_id", tenantId);
        return map;
    }

    public static CompareImage fromOQSMap(Map<String, ?> map) {
        CompareImage entity = new CompareImage();
        entity.setBatchNo(TypeUtils.castToString(map.get("batch_no")));
        entity.setBillCode(TypeUtils.castToString(map.get("bill_code")));
        entity.setCreateTime(BocpGenUtils.toLocalDateTime(TypeUtils.castToLong(map.get("create_time"))));
        entity.setExceptionInfo(TypeUtils.castToString(map.get("exception_info")));
        entity.setExceptionStatus(TypeUtils.castToString(map.get("exception_status")));
        entity.setFileOrder(TypeUtils.castToString(map.get("file_order")));
        entity.setFileTypeHandle(TypeUtils.castToString(map.get("file_type_handle")));
        entity.setFileUrlHandle(TypeUtils.castToString(map.get("file_url_handle")));
        entity.setId(TypeUtils.castToLong(map.get("id")));
        entity.setImageType(TypeUtils.castToString(map.get("image_type")));
        entity.setRecStatus(TypeUtils.castToString(map.get("rec_status")));
        entity.setRequireOcrFlag(TypeUtils.castToString(map.get("require_ocr_flag")));
        entity.setTenantId(TypeUtils.castToLong(map.get("tenant_id")));
        return entity;
    }
}
