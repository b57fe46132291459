/*
 * Holds string constants used as message topic names; code that refers to these fields receives
 * exactly the literal values shown, so renaming a value changes the topic used.
 */
package com.calnelor.elephant.basecommon.pubsub;

public class PubSubQueue {

    public final static String PURCHASER_INVOICE_MNGT_PUSH_V4 = "purchaserInvoiceMngtPushv4";
    public final static String IMAGE_SYNC_BILL_TICKET = "image.syncBillTicket";
    //凤凰识别结果回调处理
    public final static String PHONE_DISCERN_DATA = "phoenix.discern.data";

    /**
     * 影像推送切片信息到flipper
     */
    public final static String IMAGE_PACKAGE_TICKET = "imagePackageTicket";
    /**
     * 影像切片状态 imagePackageTicketStatus
     */
    public final static String IMAGE_PACKAGE_TICKET_STATUS = "imagePackageTicketStatus";
    /**
     * 影像状态消费 request_receipt
     */
    public final static String REQUEST_RECEIPT = "request_receipt";
}
