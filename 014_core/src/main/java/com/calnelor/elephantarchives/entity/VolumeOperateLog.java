/*
 * Carries one volumeOperateLog record as a Lombok bean with chained setters, converted to and from
 * an untyped map through OQSMaps.
 */
package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity volumeOperateLog of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class VolumeOperateLog {
    /**
     * UpdateTime and volumeId are the fields EntityMeta.VolumeOperateLog names. That class also
     * returns the code "volumeOperateLog" from code().
     */
    private LocalDateTime updateTime;
    private Long volumeId;
    private String type;
    private String content;
    private String businessType;
    private String remark;
    private String updateUserName;
    private Long tenantId;
    private String tenantCode;
    /**
     * Operator and updateUserName are separate String fields, and setting one does not fill the
     * other.
     */
    private String operator;

    public static VolumeOperateLog fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new VolumeOperateLog());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, VolumeOperateLog.class);
    }
}
