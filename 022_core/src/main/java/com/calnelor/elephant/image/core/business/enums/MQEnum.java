/*
 * Catalogues the message queues the module uses. Each enum entry pairs a queue name with a Chinese
 * description and the name of its exchange. The static String fields repeat those queue and
 * exchange names as compile-time constants, so they can be used where Java requires a constant
 * expression, such as an annotation attribute, and getQueue() cannot be called. The entries and
 * the constants are separate literals, so renaming a queue means editing both the entry and its
 * matching String field.
 */
package com.calnelor.elephant.image.core.business.enums;

public enum MQEnum {
    /**
     * Arguments are queue name, description and exchange name. A queue whose name carries an extra
     * "compare" or "image.compare." prefix is the counterpart of the unprefixed one; for example,
     * image.uploadImageQueue pairs with image.compare.uploadImageQueue.
     */
    IMAGE_OCR_CALLBACK("imageOCRCallbackQueue", "影像识别回调队列", "directExchange"),
    IMAGE_VERIFY_CALLBACK("imageVerifyCallbackQueue", "影像验真结果回调队列", "directExchange"),
    IMAGE_FILE_TRANSFORM_CALLBACK("imageFileTransFormCallbackQueue", "影像文件转换回调队列", "directExchange"),
    IMAGE_PDF_TRANSFORM_CALLBACK("imagePdfTransFormCallbackQueue", "影像PDF文件转换回调队列", "directExchange"),
    IMAGE_OFD_TRANSFORM_CALLBACK("imageOfdTransFormCallbackQueue", "影像OFD文件转换回调队列", "directExchange"),
    COOPERATE_TICKET("cooperateTicketQueue", "协同发票队列", "directExchange"),
    PERSON_TICKET_SYNC("image.personTicketQueue", "个人单证池扫描异步队列", "directExchange"),
    UPLOAD_IMAGE_SYNC("image.uploadImageQueue", "个人单证池上传异步队列", "directExchange"),
    SAVE_IMAGE_SYNC("image.saveImageQueue", "混扫/上传异步队列", "directExchange"),
    INSERT_BILL_SCAN_SYNC("image.insertBillScanQueue", "单据补扫异步队列", "directExchange"),
    INSERT_BILL_UPLOAD_SYNC("image.insertBillUploadQueue", "单据补上传异步队列", "directExchange"),
    COMPARE_PERSON_TICKET_SYNC("image.compare.personTicketQueue", "无单稽核扫描异步队列", "directExchange"),
    COMPARE_UPLOAD_IMAGE_SYNC("image.compare.uploadImageQueue", "无单稽核上传异步队列", "directExchange"),
    COMPARE_SAVE_IMAGE_SYNC("image.compare.saveImageQueue", "收单混扫/上传异步队列", "directExchange"),
    COMPARE_INSERT_BILL_SCAN_SYNC("image.compare.insertBillScanQueue", "收单单据补扫异步队列", "directExchange"),
    COMPARE_INSERT_BILL_UPLOAD_SYNC("image.compare.insertBillUploadQueue", "收单单据补上传异步队列", "directExchange"),
    SAVE_AUDIT_FILE_SYNC("image.saveAuditFileSyncQueue", "审批流文件保存异步队列", "directExchange"),
    SAVE_WE_CHAT_TICKET_SYNC("image.saveWeChatTicketSyncQueue", "卡包保存异步队列", "directExchange"),
    UPLOAD_ATTACH_IMAGE_SYNC("image.uploadAttachImageQueue", "附件上传异步队列", "directExchange"),
    COMPARE_IMAGE_FILE_TRANSFORM_CALLBACK("compareImageFileTransFormCallbackQueue", "比对影像文件转换回调队列", "directExchange"),
    COMPARE_IMAGE_PDF_TRANSFORM_CALLBACK("compareImagePdfTransFormCallbackQueue", "比对影像PDF文件转换回调队列", "directExchange"),
    COMPARE_IMAGE_OFD_TRANSFORM_CALLBACK("compareImageOfdTransFormCallbackQueue", "比对影像OFD文件转换回调队列", "directExchange"),
    COMPARE_IMAGE_OCR_CALLBACK("compareImageOCRCallbackQueue", "比对影像识别回调队列", "directExchange"),
    COMPARE_IMAGE_VERIFY_CALLBACK("compareImageVerifyCallbackQueue", "比对影像验真结果回调队列", "directExchange"),
    /**
     * This is the only entry bound to the topic exchange; every other entry uses the direct
     * exchange.
     */
    COMPARE_WEBSOCKET_NOTICE("compareWebsocketNoticeQueue", "稽核消息通知队列", "topicExchange"),
    BIZ_ORDER_SUB("image.bizOrderSubQueue", "进项业务单监听队列", "directExchange"),
    BIZ_ORDER_REPLACE_SUB("image.bizOrderReplaceSubQueue", "进项业务单替换监听队列", "directExchange"),
    ALL_ELECTRIC_VOUCHER_SUB("image.allElectricVoucherSubQueue", "全电板式文件监听队列", "directExchange"),
    RE_CHECK_BILL("reCheckBillQueue", "重新计算单据队列", "directExchange"),
    EVENT_PUBLISH("eventPublishQueue", "事件通知队列", "directExchange"),
    ASYNC_HANDLE_TICKET("asyncHandleTicketQueue", "单证异步处理", "directExchange"),
    TENANT_USER_CHANGE_STATUS("tenantUserChangeStatusQueue", "用户状态变更处理", "directExchange");

    /**
     * Queue name, identical to the string in the matching *_QUEUE constant below.
     */
    private final String queue;
    private final String name;
    /**
     * Exchange name, held as a plain string equal to either DIRECT_EXCHANGE or TOPIC_EXCHANGE.
     */
    private final String exChange;

    /**
     * Exchange names. The enum entries pass the same strings as literals rather than referring to
     * these fields.
     */
    public static final String DIRECT_EXCHANGE = "directExchange";
    public static final String TOPIC_EXCHANGE = "topicExchange";
    public static final String FANOUT_EXCHANGE = "fanoutExchange";

    /**
     * Dead-letter exchange and queue names; no enum entry refers to them.
     */
    public static final String IMAGE_DEAD_LETTER_EXCHANGE = "imageDeadLetterExchange";
    public static final String IMAGE_DEAD_LETTER_QUEUE = "imageDeadLetterQueue";

    /**
     * Each constant equals the queue of the entry with the same stem; for example,
     * IMAGE_OCR_CALLBACK_QUEUE equals IMAGE_OCR_CALLBACK.getQueue().
     */
    public static final String IMAGE_OCR_CALLBACK_QUEUE = "imageOCRCallbackQueue";
    public static final String IMAGE_VERIFY_CALLBACK_QUEUE = "imageVerifyCallbackQueue";
    public static final String IMAGE_FILE_TRANSFORM_CALLBACK_QUEUE = "imageFileTransFormCallbackQueue";
    public static final String IMAGE_PDF_TRANSFORM_CALLBACK_QUEUE = "imagePdfTransFormCallbackQueue";
    public static final String IMAGE_OFD_TRANSFORM_CALLBACK_QUEUE = "imageOfdTransFormCallbackQueue";
    public static final String COOPERATE_TICKET_QUEUE = "cooperateTicketQueue";
    public static final String PERSON_TICKET_SYNC_QUEUE = "image.personTicketQueue";
    public static final String UPLOAD_IMAGE_SYNC_QUEUE = "image.uploadImageQueue";
    public static final String SAVE_IMAGE_SYNC_QUEUE = "image.saveImageQueue";
    public static final String INSERT_BILL_SCAN_SYNC_QUEUE = "image.insertBillScanQueue";
    public static final String INSERT_BILL_UPLOAD_SYNC_QUEUE = "image.insertBillUploadQueue";
    public static final String COMPARE_PERSON_TICKET_SYNC_QUEUE = "image.compare.personTicketQueue";
    public static final String COMPARE_UPLOAD_IMAGE_SYNC_QUEUE = "image.compare.uploadImageQueue";
    public static final String COMPARE_SAVE_IMAGE_SYNC_QUEUE = "image.compare.saveImageQueue";
    public static final String COMPARE_INSERT_BILL_SCAN_SYNC_QUEUE = "image.compare.insertBillScanQueue";
    public static final String COMPARE_INSERT_BILL_UPLOAD_SYNC_QUEUE = "image.compare.insertBillUploadQueue";
    public static final String SAVE_AUDIT_FILE_SYNC_QUEUE = "image.saveAuditFileSyncQueue";
    public static final String SAVE_WE_CHAT_TICKET_SYNC_QUEUE = "image.saveWeChatTicketSyncQueue";
    public static final String UPLOAD_ATTACH_IMAGE_SYNC_QUEUE = "image.uploadAttachImageQueue";
    public static final String COMPARE_IMAGE_FILE_TRANSFORM_CALLBACK_QUEUE = "compareImageFileTransFormCallbackQueue";
    public static final String COMPARE_IMAGE_PDF_TRANSFORM_CALLBACK_QUEUE = "compareImagePdfTransFormCallbackQueue";
    public static final String COMPARE_IMAGE_OFD_TRANSFORM_CALLBACK_QUEUE = "compareImageOfdTransFormCallbackQueue";
    public static final String COMPARE_IMAGE_OCR_CALLBACK_QUEUE = "compareImageOCRCallbackQueue";
    public static final String COMPARE_IMAGE_VERIFY_CALLBACK_QUEUE = "compareImageVerifyCallbackQueue";
    public static final String COMPARE_WEBSOCKET_NOTICE_QUEUE = "compareWebsocketNoticeQueue";
    public static final String BIZ_ORDER_SUB_QUEUE = "image.bizOrderSubQueue";
    public static final String BIZ_ORDER_REPLACE_SUB_QUEUE = "image.bizOrderReplaceSubQueue";
    public static final String ALL_ELECTRIC_VOUCHER_SUB_QUEUE = "image.allElectricVoucherSubQueue";
    /**
     * These two queues have no enum entry, so code can reach them only through the constants.
     * Their names carry Compare as a suffix rather than as a prefix.
     */
    public static final String COMPARE_CHECK_TICKET_EXCE_WARN_QUEUE = "checkTicketExceWarnQueueCompare";
    public static final String COMPARE_BILL_TICKET_EXCEPTION_QUEUE = "billTicketExceptionQueueCompare";
    public static final String RE_CHECK_BILL_QUEUE = "reCheckBillQueue";
    public static final String EVENT_PUBLISH_QUEUE = "eventPublishQueue";
    public static final String ASYNC_HANDLE_TICKET_QUEUE = "asyncHandleTicketQueue";
	public static final String TENANT_USER_CHANGE_STATUS_QUEUE = "tenantUserChangeStatusQueue";

    /**
     * Runs once per entry when the class initialises. The fields are final, so an entry's queue,
     * description and exchange never change afterwards.
     */
    MQEnum(String queue, String name, String exChange) {
        this.queue = queue;
        this.name = name;
        this.exChange = exChange;
    }

    public String getQueue() {
        return queue;
    }

    /**
     * Returns the description, not the constant identifier that Enum.name() gives.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns only the exchange name; nothing in this enum declares or binds the exchange.
     */
    public String getExChange() {
        return exChange;
    }
}
