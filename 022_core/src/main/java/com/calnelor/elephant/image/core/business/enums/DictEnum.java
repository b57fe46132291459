/*
 * Defines a fixed set of dictionary keys. Each key pairs a code string with a Chinese description
 * of the configuration it names, and callers read the code through getCode to look up a dictionary
 * entry and the name for display. The enum offers no reverse lookup, so code that starts from a
 * stored code string must scan values() itself and compare each getCode result.
 */
package com.calnelor.elephant.image.core.business.enums;

/**
 * 字典类enum
 */
public enum DictEnum {

    /**
     * The first argument of each constant is the key that is stored and matched as text. Renaming
     * a constant does no harm, but changing its code string cuts off any entry stored under the
     * old code.
     */
    SCAN_CONFIG("scan_config","采集配置"),
    TASK_QUEUE_CONFIG("task_queue_config","任务队列配置"),
    DISCERN_MAPPING_CONFIG("discern_mapping_config","识别映射配置"),
    DISCERN_ULTRAMAN_MAPPING_CONFIG("discern_ultraman_mapping_config","识别和奥特曼特殊票种映射配置"),
    TICKET_COMPARE_CONFIG("ticket_compare_config","单证字段比较配置"),
    TICKET_TYPE_CONFIG("ticket_type_config","单证类型配置"),
    UPLOAD_MESSAGE("upload_message","上传拦截文案"),
    RECEIVE_TICKET("receive_ticket","接收发票信息"),
    COMPARE_SCAN_MATCH_FIELDS("compare_scan_match_fields","稽核扫描匹配字段"),
    FILE_TRANSFORM_TYPE_CONFIG("file_transform_type_config","文件转换类型配置"),
    EXT_FIELDS_RECEIVE_CONFIG("ext_fields_receive_config","扩展字段接收配置"),
    FILE_TRANSFORM_URL("file_transform_url","文件转换地址"),
    BATCH_NUMBER_RULE_CONFIG("batch_number_rule_config","批次号规则配置"),
    /**
     * Unlike most codes here, this one is camelCase, so a lookup must use "cooperateTicket"
     * exactly; String comparison is case-sensitive and will not match a snake_case form.
     */
    COOPERATE_TICKET("cooperateTicket","协同发票字段配置"),
    CUSTOM_REGION_CONFIG("custom_region_config","自定义组织配置"),
    BILL_TYPE_CONFIG("bill_type_config","单据类型配置"),
    NEED_WRAPPER_URL_TENANT_CONFIG("need_wrapper_url_tenant_config","需要包装url的租户配置"),
    TICKET_COVER_CONFIG("ticket_cover_config","单证覆盖规则配置"),
    COMPARE_CONFIG("compare_config","稽核配置"),
    COMPARE_SCAN_CONFIG("compare_scan_config","稽核采集配置"),
    SAVE_AND_HOOK_CHECK_CONFIG("save_and_hook_check_config","同步并挂接校验配置"),
    SAVE_AND_HOOK_MAPPING_CONFIG("save_and_hook_mapping_config","同步并挂接映射配置"),
    ENABLE_FLOW_CONFIG("enable_flow_config","开启限流配置"),
    BILL_TO_TICKET_MAPPING_CONFIG("bill_to_ticket_mapping_config","单据到发票信息映射配置"),
    MULTIPLE_COMPANYNAME_CONFIG("multiple_companyname_config","同一税号多公司名字配置"),
    TICKET_CHECK_EXCEPTION_WARNING("ticket_check_exception_warning","单证异常预警校验"),
    TICKET_COMMIT_CONFIG("ticket_commit_config", "单证提交配置"),
    BILL_COMMIT_CONFIG("bill_commit_config", "单据提交配置"),
    CHECK_TENANT_CONFIG("check_tenant_config", "检测的租户开关配置"),
    PAGE_ORG_QUERY_CONFIG("page_org_query_config", "页面开启组织权限查询配置"),
    PAGE_AREA_QUERY_CONFIG("page_area_query_config", "页面开启区域权限查询配置"),
    TICKET_DELETE_CONFIG("ticket_delete_config", "我的单证删除配置"),
    TICKET_DELETE_CONFIG_RULE("ticket_delete_config_rule", "我的单证删除业务规则配置"),
    BILL_CONFITION_CONFIG("bill_condition_config","单据二开查询条件配置"),
    BILL_STATUS_UPDATE_CONFIG("bill_status_update_config", "单据状态变更配置"),
    TICKET_STATUS_UPDATE_CONFIG("ticket_status_update_config", "单证状态变更配置"),
    BILL_DETAIL_RESOURCE_CONFIG("bill_detail_resource_config", "单据详情资源码配置"),
    BILL_LIST_RESOURCE_CONFIG("bill_list_resource_config", "单据列表资源码配置"),
    WATERMARK_CONFIG("watermark_config", "单据列表资源码配置"),
    ASYNC_HANDLE_CONFIG("async_handle_config","异步处理配置"),
    ALL_ELECTRIC_AUTH_CONFIG("all_electric_auth_config","全电发票权限配置"),
    PURCHASER_INVOICE_HANDLE_CONFIG("purchaser_invoice_handle_config","接收进项推送发票处理配置"),
    SUPPLIER_SYNC_CONFIG("supplier_sync_config", "供应商同步配置"),
    COOP_CHECK_MAPPING_CONFIG("coop_check_mapping_config", "协同发票校验映射配置"),
    RESIGNED_EMPLOYEE_CONFIG("resigned_employee_config", "离职员工配置"),
    DATA_CHECK_CONFIG("data_check_config", "数据比对结果配置"),
    PUSH_ENABLE_CONFIG("push_enable_config", "下发开关配置"),
    DMS_BILL_TICKET_SYNC_CONFIG("dms_bill_ticket_sync_config", "示例客户数据迁移映射"),
    DMS_BILL_TICKET_QUERY_CONFIG("dms_bill_ticket_query_config", "示例客户数据查询映射"),
    TOWER_INVOICE_CONFIG("tower_invoice_config","中台发票配置"),
    TOWER_INVOICE_RECEIVE_TENANT_CONFIG("tower_invoice_receive_tenant_config","中台发票下发配置租户"),
    ASSISTANT_INVOICE_CONFIG("assistant_invoice_config","票税助手发票配置"),
    BILL_SUBMIT_COMPARE_CONFIG("bill_submit_compare_config","无单稽核自动提交稽核配置"),
    BILL_NOTICE_CONFIG("bill_notice_config","单据通知配置"),
    ARES_WALLET_INVOICE_SYNC_CONFIG("ares_wallet_invoice_sync_config","3.0票税助手票夹发票同步配置"),
    ARES_CONVERT_CONFIG("ares_convert_config","3.0票税助手转换配置"),
    SPECIAL_INVOICE_CONFIG("special_invoice_config","特殊行业发票配置"),
    SALES_CONFIG("sales_config","销货清单配置"),
    CHECK_BILL_CODE_EXIST_CONFIG("check_bill_code_exist_config","检查业务单号是否存在配置"),
    TICKET_RELATION_CONFIG("ticket_relation_config","单证关系配置"),

    /**
     * The lone semicolon closes the constant list, and every entry above ends with a comma, so a
     * new constant can be added as one more line above it without editing its neighbours.
     */
    ;

    /**
     * Key text passed to the constructor; being final, each constant's code stays fixed for the
     * life of the program.
     */
    private final String code;
    /**
     * Description text only; nothing in this enum looks a constant up by it.
     */
    private final String name;

    DictEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Returns the key exactly as written in the constant declaration, with no trimming or case
     * change.
     */
    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
