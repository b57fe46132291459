/*
 * Carries one transferFlow record as a Lombok bean with chained setters, converted to and from an
 * untyped map through OQSMaps.
 */
package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity transferFlow of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class TransferFlow {
    /**
     * Has the same id, status, workflowNo, endDate and remark fields as InventoryFlow, with the
     * same types, but no year field.
     */
    private Long id;
    private String status;
    private String workflowNo;
    private LocalDateTime endDate;
    private String remark;

    public static TransferFlow fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new TransferFlow());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, TransferFlow.class);
    }
}
