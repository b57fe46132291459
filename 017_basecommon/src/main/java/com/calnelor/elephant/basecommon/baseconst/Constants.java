/*
 * Holds shared constants: an image task prefix, a verify success code, small Integer values,
 * request and event names, placeholder values, and regular expressions for cover, serial and bill
 * numbers.
 */
package com.calnelor.elephant.basecommon.baseconst;

/**
 * As interface fields, all of these are implicitly public static final.
 */
public interface Constants {
    /**
     * 影像任务标识前缀
     */
    String IMAGE_PREFIX = "image:";
    /**
     * 验真返回的成功码
     */
    String VERIFY_RESPONSE_CODE = "TXWRVC0001";
    /**
     * 死信队列多少次算超过
     */
    Integer DEAD_LETTER_NUM = 20;
    /**
     * These are boxed Integer values, not int, so they unbox wherever they meet primitive
     * arithmetic.
     */
    Integer NUMBER_ZERO = 0;
    Integer NUMBER_ONE = 1;
    Integer NUMBER_TWO = 2;

    String ULT_PAGE_ITEM_LIST = "ULT_PAGE_ITEM_LIST";

    /**
     * 同步发票状态的推送请求名
     */
    String SEND_TICKET_STATUS_REQUEST_NAME = "syncTicketStatus";

    /**
     * 图像发票同步回传
     */
    String IMAGE_TICKET_SYNC = "imageTicketSync";

    /**
     * 发票解锁回传
     */
    String TICKET_UN_LOCK_REQUEST = "ticketUnlockRequest";
    /**
     * 推送发票事件通知V4
     */
    String INVOICE_NOTIFY_EVENTV4 = "invoice_notify_eventv4";

    /**
     * 空字符串
     */
    String EMPTY_STRING = "-";
    /**
     * 空毫秒
     */
    Long EMPTY_TIMESTAMP = -28800000L;
    String IMAGE_SYNC_INVOICE_UPLAOD = "image.syncInvoiceUpload";

    /**
     * 采购发票封面正则 标识符为T或X
     */
    String PURCHASE_BILL_COVER_REGEX = "^J([A-Z]{2}|[A-Z]{4})\\d{6}\\d{4}([T|X])(\\w{10})$";
    /**
     * This is the same pattern as PURCHASE_BILL_COVER_REGEX but without the ^ and $ anchors, so
     * find() can locate it inside a longer string, while the anchored form only matches a whole
     * string.
     */
    String PURCHASE_BILL__REGEX = "J([A-Z]{2}|[A-Z]{4})\\d{6}\\d{4}([T|X])(\\w{10})";
    /**
     * 非采购发票封面正则
     */
    String OTHER_BILL_COVER_REGEX = "^\\w+?([A-Z]{2}|[A-Z]{4})$";
    /**
     * 费用发票封面正则
     */
    String EXPENSES_BILL_COVER_REGEX = "^([A-Z]{2}|[A-Z]{4})\\d{4}\\w{3}(\\d{7}|\\d{6}M)$";
    /**
     * 批次号正则
     */
    String SERIAL_NUMBER_COVER_REGEX = "^I[A-Z]{2}\\d{6}\\d{6}([A-Z]{2}|[A-Z]{4})$";
    /**
     * 单据号正则
     */
    String BILL_NO_COVER_REGEX = "^(AP|BK)\\d{6}\\d{5}$";
    /**
     * 问号（?）
     */
    String SYMBOL_QUESTION_MARK = "?";
    /**
     * 点（.）
     */
    String SYMBOL_DOT = ".";
}
