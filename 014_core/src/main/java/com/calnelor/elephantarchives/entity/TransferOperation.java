/*
 * Carries one transferOperation record as a Lombok bean with chained setters, converted to and
 * from an untyped map through OQSMaps.
 */
package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity transferOperation of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class TransferOperation {
    /**
     * HandlerStatus, volumeNo and workflowNo have typed codes in EntityMeta.TransferOperation.
     * TargetId and originalLocationId are boxed Long and stay null until set.
     */
    private String handlerStatus;
    private String volumeNo;
    private String workflowNo;
    private Long id;
    private Long targetId;
    private String custodyType;
    private Long originalLocationId;

    public static TransferOperation fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new TransferOperation());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, TransferOperation.class);
    }
}
