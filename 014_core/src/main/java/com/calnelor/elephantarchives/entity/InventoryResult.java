/*
 * Carries one inventoryResult record as a Lombok bean with chained setters, converted to and from
 * an untyped map through OQSMaps.
 */
package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity inventoryResult of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class InventoryResult {
    /**
     * Shares locationId, workflowNo, type, volumeNo, warehouseId and the company, tenant and
     * create/update fields with InventoryProcess. It adds exceptionFlag, exceptionType and remark.
     */
    private Long locationId;
    private String workflowNo;
    private String type;
    /**
     * ExceptionFlag and exceptionType are plain strings, and this class accepts any value for
     * them.
     */
    private String exceptionFlag;
    private String exceptionType;
    private Long warehouseId;
    private Long id;
    private Long companyId;
    private String companyCode;
    private String companyName;
    private String volumeNo;
    private Long tenantId;
    private String tenantCode;
    private LocalDateTime createTime;
    private LocalDateTime updateTime;
    private Long createUserId;
    private Long updateUserId;
    private String createUserName;
    private String updateUserName;
    private String deleteFlag;
    private String remark;

    public static InventoryResult fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new InventoryResult());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, InventoryResult.class);
    }
}
