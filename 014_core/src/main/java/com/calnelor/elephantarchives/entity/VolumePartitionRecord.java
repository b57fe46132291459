/*
 * Carries one volumePartitionRecord record as a Lombok bean with chained setters, converted to and
 * from an untyped map through OQSMaps.
 */
package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity volumePartitionRecord of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class VolumePartitionRecord {
    private String submitName;
    /**
     * VoucherCount is a Long and voucherNos a single String. The class stores them independently
     * and never compares them.
     */
    private Long voucherCount;
    private String voucherNos;

    public static VolumePartitionRecord fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new VolumePartitionRecord());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, VolumePartitionRecord.class);
    }
}
