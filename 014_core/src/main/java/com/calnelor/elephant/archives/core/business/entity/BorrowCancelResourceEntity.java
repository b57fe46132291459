/*
 * Holds the ids of the borrow resources to cancel.
 */
package com.calnelor.elephant.archives.core.business.entity;

import java.util.List;

import lombok.Data;

/**
 * BorrowCancelResourceEntity
 */
@Data
public class BorrowCancelResourceEntity {
    private List<Long> ids;
}
