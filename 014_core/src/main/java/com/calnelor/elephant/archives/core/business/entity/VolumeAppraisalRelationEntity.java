/*
 * Adds an extra-values map to VolumeAppraisalRelation. Lombok equality also compares the inherited
 * fields.
 */
package com.calnelor.elephant.archives.core.business.entity;

import com.calnelor.elephantarchives.entity.VolumeAppraisalRelation;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * VolumeAppraisalRelationEntity
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class VolumeAppraisalRelationEntity extends VolumeAppraisalRelation implements BaseEntity {
    /**
     * Starts as an empty HashMap, so values can be put without a null check.
     */
    private Map<String, Object> ext = new HashMap<>();
}
