package com.calnelor.elephant.basecommon.baseconst;

/**
 * 配置常量
 */
public interface SettingsConstants {
    /** 影像接收到停于暂存区的时间 */
    String IMAGE_TO_ANNEX_SECONDS = "image_to_annex_seconds";

    /** 支持所有租户扫描 */
    String SCAN_IS_SUPPORT_ALL_TENANT = "scan_is_support_all_tenant";

    /** 连号检测无数据天数限制配置 */
    String SEARCH_NO_REAL_DAY = "search_no_real_day";

    /** 自动发起验真配置 **/
    String TICKET_AUTO_SEND_VERIFY = "ticket_auto_send_verify";
    /** 推送所有数据 */
    String IS_ALL_PUSH_DATA = "is_all_push_data";

    /** 发票是否支持重复使用 */
    String TICKET_IS_SUPPORT_REUSE = "ticket_is_support_reuse";

    /** 发票是否支持黑名单检测 */
    String TICKET_IS_CHECK_BLACK = "ticket_is_check_black";
    /** 发票是否支持敏感词检测 */
    String TICKET_IS_CHECK_SENSITIVE = "ticket_is_check_sensitive";
    /** 发票是否支持法人检测 */
    String TICKET_IS_CHECK_LEGALPERSON = "ticket_is_check_legalperson";

    /** 单据号是否需要转换 */
    String BILL_CODE_IS_NEED_TRANS = "bill_code_is_need_trans";

    /** 空的URL */
    String EMPTY_URL = "empty_url";

    /** 是否支持pszs */
    String IS_SUPPORT_PSZS = "is_support_pszs";

    /**  开发过程中使用 */
    String  DEBUG_MODEL = "debug_model";

    /**  是否拆分多张图片 */
    String  SPLIT_MORE_IMAGE = "split_more_image";

    /**  单据号正则拆分 */
    String  BILL_CODE_REGEX_SPLIT = "bill_code_regex_split";

    /** 销货清单配置 **/
    String SALES_LIST_CONFIG = "sales_list_config";

    /** 共享磁盘单次发送图片数量 **/
    String  SHAREPOINT_SEND_IMAGE_NUM = "sharepoint_send_image_num";

    /**   影像任务 服务自动获取数量 */
    String  IMAGE_TASK_SERVICE_COUNT = "image_task_service_count";
}
