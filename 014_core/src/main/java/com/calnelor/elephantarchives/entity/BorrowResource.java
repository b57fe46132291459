/*
 * Resource entry of a borrow that links borrowId to a resource by id and type, with scope, status,
 * authorisation and material details, and borrow and return times. Map conversion goes through
 * OQSMaps.
 */
package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity borrowResource of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class BorrowResource {
    private String borrowScope;
    private Long id;
    private Long resourceId;
    private String resourceStatus;
    private String resourceType;
    private String authTypes;
    private LocalDateTime authTime;
    private String materialSituation;
    /**
     * borrowTime and returnTime are separate zone-less values, and nothing here requires
     * returnTime to come after borrowTime.
     */
    private LocalDateTime borrowTime;
    private LocalDateTime returnTime;
    private LocalDateTime updateTime;
    private String borrowAttribute;
    private String remark;
    /**
     * Boxed Long that is null when unset, so a record can exist here without a borrow link.
     */
    private Long borrowId;
    private LocalDateTime createTime;
    private Long createUserId;
    private String createUserName;
    private String tenantCode;
    private Long tenantId;
    private Long updateUserId;
    private String updateUserName;

    public static BorrowResource fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new BorrowResource());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, BorrowResource.class);
    }
}
