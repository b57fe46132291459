package com.calnelor.elephant.archives.core.business.infrastructure.contract.approval;

/**
 * Outcome of an approval.
 */
public enum ApprovalStatus {
    /**
     * Only two outcomes; there is no pending value.
     */
    AGREE,
    DISAGREE
}
