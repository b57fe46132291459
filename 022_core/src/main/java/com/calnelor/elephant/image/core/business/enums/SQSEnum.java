/*
 * Names message queues, once as plain string constants and once as an enum whose single entry
 * pairs the bill hook queue with a display name.
 */
package com.calnelor.elephant.image.core.business.enums;

public enum  SQSEnum {
    BILL_HOOK_TICKET("purchaser-image-bill-hook-ticket-queue-v2", "单据挂接队列");
    private final String queue;

    private final String name;

    /**
     * Holds the same text as BILL_HOOK_TICKET's queue as a compile-time constant, so the two
     * values must be changed together.
     */
    public final static String BILL_HOOK_TICKET_QUEUE = "purchaser-image-bill-hook-ticket-queue-v2";
    /**
     * These two queues have no enum entry, so getQueue never returns them.
     */
    public final static String ARES_WALLET_INVOICE_MONITOR_SYNC_QUEUE = "ares-wallet-invoice-monitor-sync-queue";
    public final static String DMS_BILL_TICKET_SYNC_QUEUE = "purchaser-image-dms-bill-ticket-sync-queue";

    SQSEnum(String queue, String name){
        this.queue = queue;
        this.name = name;
    }


    public String getQueue() {
        return queue;
    }

    public String getName() {
        return name;
    }
}
