/*
 * Carries one inventoryProcess record as a Lombok bean with chained setters, converted to and from
 * an untyped map through OQSMaps.
 */
package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity inventoryProcess of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class InventoryProcess {
    /**
     * LocationId, type, volumeNo and workflowNo are the four fields EntityMeta.InventoryProcess
     * names, in this order and with these types.
     */
    private Long locationId;
    private String type;
    private String volumeNo;
    private String workflowNo;
    private Long companyId;
    private String companyCode;
    private String companyName;
    private Long warehouseId;
    private Long tenantId;
    private String tenantCode;
    /**
     * The six create/update time, user id and user name fields recur unchanged in InventoryResult,
     * Style, Volume, VolumeAppraisalApply, VolumeAppraisalRelation and VolumeSubmitRecord.
     */
    private LocalDateTime createTime;
    private LocalDateTime updateTime;
    private Long createUserId;
    private Long updateUserId;
    private String createUserName;
    private String updateUserName;
    private String deleteFlag;
    private Long id;

    public static InventoryProcess fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new InventoryProcess());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, InventoryProcess.class);
    }
}
