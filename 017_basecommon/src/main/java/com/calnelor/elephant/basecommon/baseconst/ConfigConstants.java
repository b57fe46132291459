package com.calnelor.elephant.basecommon.baseconst;

/**
 * 配置字典code
 */
public interface ConfigConstants {

    /** 发票信息中字段重复 */
    String CONFIG_DICT_CODE_TICKET_REPEAT_FIELD = "ticket_repeat_field";

    /** 发票检查配置 */
    String CONFIG_DICT_CODE_TICKET_CHEKCT_CONTENT = "ticket_check_content";

    /** 影像推送发票信息字段配置 */
    String CONFIG_DICT_CODE_PUSH_IMAGE_TICKET_FIELD = "push_image_ticket_field";

    /** 是否已有封面配置 */
    String CONFIG_DICT_CODE_HAS_COVER_SETTINGS = "hasCoverSettings";

    /** 生成临时封面配置 */
    String CONFIG_DICT_CODE_CREATE_TEMP_COVER = "createTempCover";

    /** 默认单据类型配置 */
    String CONFIG_DICT_CODE_DEFAULT_BILL_TYPE = "default_bill_type";

    /** 关联组配置 */
    String CONFIG_DICT_CODE_TEAM_RELATION = "team_relation";

    /** 日志打印配置 */
    String LOG_CONFIG = "log_config";

    /** 上传消息配置 */
    String UPLOAD_MESSAGE = "upload_message";

    /** 购买方影像推送发票信息字段配置 */
    String CONFIG_DICT_CODE_PUSH_PURCHASER_IMAGE_TICKET_FIELD = "push_purchaser_image_ticket_field";

    /** EPM影像推送发票信息字段配置 */
    String CONFIG_DICT_CODE_PUSH_EPM_IMAGE_TICKET_FIELD = "push_epm_image_ticket_field";

    /** 发票同步Bill影像推送发票信息字段配置 */
    String CONFIG_DICT_CODE_PUSH_bill_TICKET_FIELD = "push_bill_ticket_field";

    /** 影像导出设置配置 */
    String CONFIG_DICT_CODE_EXPORT_SETTINGS = "export_settings";

    /** 验真结果更新字段配置 **/
    String CONFIG_DICT_CODE_VERIFY_RESULT_FIELD = "verify_result_field";

    /** 清除日志配置 **/
    String CLEAR_LOG = "clear_log";

    /** 用户部门设置 */
    String CONFIG_DICT_CODE_USER_DEPARTMENT = "user_department";

    /** 发票同步配置 */
    String SYNC_TICKET = "sync_ticket";

    /** 发票关联影像同步发票配置 */
    String SYNC_BILL_TICKET = "sync_bill_ticket";

    /** MK发票类型匹配 */
    String CONFIG_DICT_MK_TICKET_MAPPING = "mk_ticket_mapping";

    /** 不同识别号匹配配置 */
    String PACKAGE_TICKET_COMPANY = "package_ticket_company";

}
