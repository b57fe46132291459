/*
 * Collects Redis key names and key templates for this image module. Every key begins with
 * "image:". Templates ending in %s are meant for String.format with one argument, such as a
 * channel or user id. The batch-task keys are built by joining BATCH_TASK with a suffix.
 * getUltPageKey builds a four-part key from a tenant id, tenant code and page code.
 */
package com.calnelor.elephant.image.core.business.consts;

public class RedisKey {


    /**
     * One %s placeholder. For example, String.format(SHORT_URL_KEY, "abc") gives
     * "image:shortUrl:abc".
     */
    public static final String SHORT_URL_KEY = "image:shortUrl:%s";

    /**
     * 真伪缓存
     */
    public static final String VERIFY_TAG_CACHE_KEY = "image:verifyTag";

    /**
     * 真伪回调
     */
    public static final String VERIFY_CALLBACK_KEY = "image:imageVerifyCallback";

    /**
     * 真伪回调
     */
    public static final String COMPARE_VERIFY_CALLBACK_KEY = "image:compareImageVerifyCallback";

    /**
     * 影响扫描的租户redisKey
     */
    public final static String IMAGE_SENSOR_TENENT_REDIS_KEY = "image:imageSensorTenant";

    /**
     * sequence获取下一个序列
     */
    public static final String SEQUENCE_GET_NEXT_SEQ = "image:sequenceServiceImpl:getNextSeq";

    /**
     * The get-next, compare-and-get and init sequence keys are separate strings, so each operation
     * has its own key.
     */
    public static final String SEQUENCE_COMPARE_GET_NEXT_SEQ = "image:sequenceServiceImpl:compareAndGetNextSeq";

    public static final String SEQUENCE_INIT_SEQUENCE = "image:sequenceServiceImpl:initSequence";

    /**
     * 检查发票是否重复的任务redisKey
     */
    public final static String CHECK_TICKET_REPEAT = "image:checkTicketRepeat";

    /**
     * 去待确认查询的任务redisKey
     */
    public final static String ASSISTANT_INVOICE = "image:assistantInvoice";

    /**
     * OCR回调
     */
    public static final String OCR_CALLBACK_KEY = "image:imageOCRCallback";

    /**
     * OCR回调
     */
    public static final String COMPARE_OCR_CALLBACK_KEY = "image:compareImageOCRCallback";

    /**
     * OCR文件回调
     */
    public static final String FILE_CALLBACK_KEY = "image:imageFileCallback";

    /**
     * OCR文件回调
     */
    public static final String COMPARE_FILE_CALLBACK_KEY = "image:compareImageFileCallback";

    /**
     * 插入票据信息之前检查是否有重复数据
     */
    public final static String CHECK_INSERT_TICKET_REPEAT = "image:checkInsertTicketRepeat";

    /**
     * 获取客户信息
     */
    public final static String GET_COMPANY_INFO = "image:getCompanyInfo";

    /**
     * 根据组织代码获取组织信息
     */
    public final static String GET_ORG_INFO_BY_ORG_CODE = "image:getOrgInfoByOrgCode";

    /**
     * 比对 是否能够进行校验blendingVerify
     */
    public final static String COOPERATE_FLAG_KEY = "image:getCooperateFlag";

    /**
     * 租户关联租户，获取租户信息
     */
    public final static String TENANTS_RELATED_KEY = "image:getTenantsRelated";

    public final static String ALL_ELECTRIC_VOUCHER_KEY =  "image:allElectricVoucher";

    /**
     * 批量任务
     */
    public static final String BATCH_TASK = "image:batchTask:";

    /**
     * 渠道批次总数
     */
    public static final String BATCH_TASK_CHANNEL_BATCH_TOTAL_KEY = BATCH_TASK + "channel:batchTotal:%s";

    /**
     * 渠道批次列表
     */
    public static final String BATCH_TASK_CHANNEL_BATCH_LIST_KEY = BATCH_TASK + "channel:batchList:%s";

    /**
     * These two average-time keys are written out in full and do not start with the BATCH_TASK
     * prefix, so a scan for "image:batchTask:*" will not match them.
     */
    public static final String BATCH_TASK_CHANNEL_BATCH_AVERAGE_TIME_KEY ="image:channel:batchAverageTime:%s";

    public static final String BATCH_TASK_CHANNEL_TASK_AVERAGE_TIME_KEY ="image:channel:taskAverageTime:%s";

    /**
     * 用户任务
     */
    public static final String BATCH_TASK_USER_KEY = BATCH_TASK + "user:%s";

    /**
     * The count and finish-count keys sit under "user:count:" and "user:finishCount:", beside the
     * per-user key "user:%s", and take the same one argument.
     */
    public static final String BATCH_TASK_USER_COUNT_KEY = BATCH_TASK + "user:count:%s";

    public static final String BATCH_TASK_USER_FINISH_COUNT_KEY = BATCH_TASK + "user:finishCount:%s";

    /**
     * Joins a fixed prefix and the three arguments with colons. getUltPageKey(5L, "t1", "home")
     * gives "image:ultPageBoItemList:5:t1:home", and a null argument is written as "null".
     */
    public static String getUltPageKey(Long tenantId, String tenantCode, String pageCode){
        return  String.format("%s:%s:%s:%s","image:ultPageBoItemList",tenantId,tenantCode,pageCode);
    }
}
