/*
 * Adds a map of extra values, keyed by string, to TransferOperation. Lombok equality also compares
 * the inherited fields.
 */
package com.calnelor.elephant.archives.core.business.entity;

import com.calnelor.elephantarchives.entity.TransferOperation;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * TransferOperationEntity
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class TransferOperationEntity extends TransferOperation implements BaseEntity {
    private Map<String, Object> ext;
}
