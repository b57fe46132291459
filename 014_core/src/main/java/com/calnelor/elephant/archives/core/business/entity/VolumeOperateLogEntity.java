/*
 * Adds a map of extra values, keyed by string, to VolumeOperateLog. Lombok equality also compares
 * the inherited fields.
 */
package com.calnelor.elephant.archives.core.business.entity;

import com.calnelor.elephantarchives.entity.VolumeOperateLog;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * VolumeOperateLogEntity
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class VolumeOperateLogEntity extends VolumeOperateLog implements BaseEntity {
    private Map<String, Object> ext;
}
