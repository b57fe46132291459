/*
 * Defines the RabbitMQ exchange and queue names shared across the program as public static final
 * String constants, so that senders and listeners address the same broker objects by one name.
 * There are no methods or state. The direct, topic and fanout exchange names and the image
 * dead-letter exchange and queue name routing objects, and the rest name work queues. Because each
 * value is a compile-time constant, Java inlines it into the classes that use it, so a changed
 * value takes effect only after those classes are recompiled. A changed value also points senders
 * and listeners at a different broker queue, so messages left on the old one are no longer read.
 */
package com.calnelor.elephant.basecommon.rabbitmq;

//MQ配置信息
public class RabbitmqQueue {

    //direct-交换机
    public static final String DIRECT_EXCHANGE = "directExchange";

    //topic-交换机
    public static final String TOPIC_EXCHANGE = "topicExchange";

    //fanout-交换机
    public static final String FANOUT_EXCHANGE = "fanoutExchange";

    //影像死信交换机
    public static final String IMAGE_DEAD_LETTER_EXCHANGE = "imageDeadLetterExchange";

    //影像死信队列
    public static final String IMAGE_DEAD_LETTER_QUEUE = "imageDeadLetterQueue";

    //影像MQ日志队列
    public static final String IMAGE_MQ_LOG_QUEUE = "imageMQLogQueue";

    //影像API日志队列
    public static final String IMAGE_API_LOG_QUEUE = "imageApiLogQueue";

    //影像操作日志队列
    public static final String BUSINESS_LOG_QUEUE = "businessLogQueue";

    //影像订阅队列，用来将收到的旧中心影像同步到新中心
    public static final String IMAGE_PUB_SUB_LOG_QUEUE = "imagePubSubLogQueue";
    /**
     * Its value differs from the subscription queue's above it. If the two values were made equal,
     * both constants would name one broker queue.
     */
    public static final String IMAGE_PUB_SUB_RETRY_QUEUE = "imagePubSubRetryQueue";

    //测试队列
    public static final String SEND_SEALED_MESSAGE_QUEUE = "sendSealedMessageQueue";

    //发票异常告警
    public static final String CHECK_TICKET_EXCE_WARN_QUEUE = "checkTicketExceWarnQueue";
    //发票审核待处理告警
    public static final String BILL_TICKET_EXCEPTION_QUEUE = "billTicketExceptionQueue";

    //websocket通知客户
    public static final String WEBSOCKET_NOTICE_QUEUE = "websocketNoticeQueue";

    //房开影像对接发票影像nim校验
    public static final String TICKET_SEND_VERIFY_QUEUE = "ticketSendVerifyQueue";

    //房开影像对接发票影像发票状态同步
    public static final String SYNC_TICKET_STATUS_QUEUE = "syncTicketStatusQueue";

    //发票影像同步到托管中心新增影像接口
    public static final String SYNC_IMAGE_TICKET_QUEUE = "syncImageTicketQueue";

    //房开影像同步上传信息到合作方
    public static final String SYNC_IMAGE_UPLAOD_INFO_QUEUE = "syncImageUploadInfoQueue";

    //影像中台将原影像回传处理结果同步到托管中心
    public static final String SYNC_ORIG_BACK_HANDLE_RESULT_QUEUE = "syncOrigBackHandleResultQueue";

    //图片删除信息同步到外部系统
    public static final String SYNC_IMAGE_DELETE_INFO_QUEUE = "syncImageDeleteInfoQueue";

    //图片修改信息同步到外部系统
    public static final String SYNC_IMAGE_MODIFY_INFO_QUEUE = "syncImageModifyInfoQueue";

    //通知经销商报销时间对接队列
    public static final String SYNC_IN_LSSUE_INVOICE_QUEUE = "in.lssueInvoiceQueue";

    /**
     * The value is a plain string, so a typo here is not caught at compile time. A sender and a
     * listener reach the same queue only if both use this constant.
     */
    public static final String SYNC_BILL_TICKET_ORG_ID_QUEUE = "syncBillTicketOrgIdQueue";

    //票据同步队列
    public static final String SYNC_TICKET_QUEUE = "syncTicket";

    //票据同步队列
    public static final String SYNC_BILL_TICKET_QUEUE = "syncBillTicket";

    //票据再次同步队列
    public static final String RE_CHECK_BILL_TICKET_QUEUE = "reCheckBillTicket";

    //同步打包影像同步状态
    public static final String SYNC_PACKAGE_TICKET_STATUS_QUEUE = "syncPackageTicketStatusQueue";

    //触发票据对比
    public static final String TRIGGER_COMPARE_QUEUE = "triggerCompareQueue";
}
