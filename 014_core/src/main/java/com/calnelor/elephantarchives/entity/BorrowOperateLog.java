/*
 * Log entry of a borrow operation with content, type and user code, plus tenant and audit fields.
 * It declares no id or borrow link, and OQSMaps handles map conversion.
 */
package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity borrowOperateLog of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class BorrowOperateLog {
    private String content;
    private LocalDateTime createTime;
    private String type;
    private String userCode;
    /**
     * Boxed Long that is null until set; unboxing a null into a long throws NullPointerException.
     */
    private Long createUserId;
    private String createUserName;
    private String tenantCode;
    private Long tenantId;
    private LocalDateTime updateTime;
    private Long updateUserId;
    private String updateUserName;

    public static BorrowOperateLog fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new BorrowOperateLog());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, BorrowOperateLog.class);
    }
}
