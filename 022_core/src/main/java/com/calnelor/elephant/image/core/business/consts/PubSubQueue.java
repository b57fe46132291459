/*
 * Holds the pub/sub queue name for syncing receipts of cancelled split-ticket orders.
 */
package com.calnelor.elephant.image.core.business.consts;

public interface PubSubQueue {
    /**
     * 作废拆票单回执同步
     */
    String TICKET_SUBMIT_CANCEL_SYNC = "syncTicketStatus";
}
