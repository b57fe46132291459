package com.calnelor.elephant.archives.core.business.infrastructure.contract.approval;

/**
 * Outcome reported when an approval process ends.
 */
public enum ApprovedStatus {
    /**
     * The same two constants as ApprovalStatus, but a separate type, so one cannot be used where
     * the other is expected.
     */
    AGREE,
    DISAGREE
}
