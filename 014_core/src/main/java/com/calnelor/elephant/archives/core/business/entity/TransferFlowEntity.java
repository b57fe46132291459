/*
 * Adds a map of extra values, keyed by string, to TransferFlow. Lombok equality also compares
 * inherited fields.
 */
package com.calnelor.elephant.archives.core.business.entity;

import com.calnelor.elephantarchives.entity.TransferFlow;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * TransferFlowEntity
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class TransferFlowEntity extends TransferFlow implements BaseEntity {
    private Map<String, Object> ext;
}
