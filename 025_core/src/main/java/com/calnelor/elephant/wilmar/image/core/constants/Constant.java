/*
 * Holds shared string constants: bill-number patterns, source-system codes, a batch reupload queue
 * name, lock and operation keys, and default user display names. The sale bill pattern takes J,
 * then two or four capital letters, then ten digits, so JAB1234567890 fits it. It has no trailing
 * anchor, so Matcher.find also accepts longer text that starts this way.
 */
package com.calnelor.elephant.wilmar.image.core.constants;

public interface Constant {

    /**
     * 销售单号正则
     */
    String SALEBILLNO_REGEX = "^J([A-Z]{2}|[A-Z]{4})\\d{6}\\d{4}";

    /**
     * MK系统来源
     */
    String SYSTEM_SOURCE_MK = "MAYCUR";

    /**
     * epm系统来源
     */
    String SYSTEM_SOURCE_EPM = "EPM";

    /**
     * 批量重传队列
     */
    String BILL_BATCH_REUPLOD_QUEUE = "billBatchReuploadQueue";

    /**
     * 系统协同人员名称
     */
    String COOPERATE_USER_NAME = "协同";

    /**
     * 影像相关锁的key
     */
    String IMAGE_LOCK_KEY = "image:imageOCRCallback:";

    /**
     * 影像删除操作的key
     */
    String OPERATION_IMAGE_DELETE = "operation_image_delete";

    /**
     * MK金额校验字段
     */
    String MK_TICKET_AMOUNT_CHECK_FIELDS = "mk_ticket_amount_check_fields";

    /**
     * 点符号
     */
    String  SYMBOL_DOT = ".";

    /**
     * 系统用户默认名称
     */
    String  SYSTEM_USER_DISPLAYNAME = "管理员";

    /**
     * 采购单据封面正则
     */
    String PURCHASE_BILL_COVER_REGEX = "^[J|G]([A-Z]{2}|[A-Z]{4})\\d{6}\\d{4}([T|X])(\\w{10})$";

    /**
     * Two invoice type codes, both held as lower-case strings.
     */
    String INVOICE_TYPE_CZ = "cz";
    String INVOICE_TYPE_SZ = "sz";
}
