/*
 * Adds an extra-values map to BorrowResource. Equality also compares the inherited fields.
 */
package com.calnelor.elephant.archives.core.business.entity;

import com.calnelor.elephantarchives.entity.BorrowResource;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * BorrowResourceEntity
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class BorrowResourceEntity extends BorrowResource implements BaseEntity {
    /**
     * Starts as an empty HashMap, so callers can put values without a null check unless a setter
     * replaces it.
     */
    private Map<String, Object> ext = new HashMap<>();
}
