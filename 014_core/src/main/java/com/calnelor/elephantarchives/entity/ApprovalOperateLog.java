/*
 * Approval operation log entry that ties an approval status, operator and remark to a resource by
 * id and code, plus tenant and audit fields. fromOQSMap and toOQSMap convert it to and from a map
 * through OQSMaps.
 */
package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity approvalOperateLog of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class ApprovalOperateLog {
    private String approvalStatus;
    private LocalDateTime createTime;
    private String resourceCode;
    /**
     * Boxed Long, so it stays null until set; unboxing a null into a long throws
     * NullPointerException.
     */
    private Long resourceId;
    private String type;
    private String createUserName;
    private String operator;
    private String remark;
    private String updateUserName;
    private Long createUserId;
    private String tenantCode;
    private Long tenantId;
    private LocalDateTime updateTime;
    private Long updateUserId;

    public static ApprovalOperateLog fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new ApprovalOperateLog());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, ApprovalOperateLog.class);
    }
}
