/*
 * Extension record for an entity that links an associated voucher by id and number and keeps
 * custody types, a data object type and a backlog date. Map conversion goes through OQSMaps.
 */
package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity archiveObjectExpand of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class ArchiveObjectExpand {
    private Long entityId;
    private Long associateVoucherId;
    private Long id;
    private String dataObjectType;
    private String manualFlagCustodyType;
    /**
     * A LocalDateTime, so it keeps the time of day along with the date but no zone.
     */
    private LocalDateTime backlogDate;
    private String originalCustodyType;
    private String associateVoucherNo;

    public static ArchiveObjectExpand fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new ArchiveObjectExpand());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, ArchiveObjectExpand.class);
    }
}
