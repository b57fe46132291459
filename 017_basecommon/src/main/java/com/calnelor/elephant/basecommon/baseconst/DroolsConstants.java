/*
 * Holds the rule scene codes as string constants, covering verify support, tenant scan support,
 * ticket deletion, ticket exception and warning, consecutive numbers, bill exceptions, repeats,
 * replacement, bill detail and list resources, bill conditions and tax calculation.
 */
package com.calnelor.elephant.basecommon.baseconst;

/**
 * Each field is implicitly public static final, and each value is a lowercase snake_case code, so
 * a scene lookup must use the exact string held here.
 */
public interface DroolsConstants {

    /** 校验发票是否支持调用验真 */
    String DROOLS_SCENE_CODE_CHECK_TICKET_IS_SUPPORT_VERIFY = "check_ticket_is_support_verify";

    /** 校验采集租户是否支持调用 */
    String DROOLS_CHECK_SCAN_IS_SUPPORT_TENANT = "check_scan_is_support_tenant";

    /** 发票数据删除 */
    String DROOLS_SCENE_CODE_TICKET_DATA_DELETE = "ticket_data_delete";

    /** 校验发票运维异常 **/
    String DROOLS_SCENE_CODE_CHECK_TICKET_EXCE = "check_ticket_exce";

    /** 校验发票运维警示 **/
    String DROOLS_SCENE_CODE_CHECK_TICKET_WARN = "check_ticket_warn";

    /** 校验发票连号 **/
    String TICKET_CONSECUTIVE_NUMBERS = "ticket_consecutive_numbers";

    /** 校验Bill运维异常 **/
    String DROOLS_SCENE_CODE_CHECK_Bill_EXCE = "check_bill_exception";

    /** 校验Bill用户态异常 **/
    String CHECK_BILL_SELF_EXCEPTION = "check_bill_self_exception";

    /** 校验发票是否重复 */
    String DROOLS_SCENE_CODE_CHECK_TICKET_REPEAT = "check_ticket_repeat";

    /** 校验发票是否已被替代 */
    String DROOLS_SCENE_CODE_CHECK_TICKET_IS_REPLACE = "check_ticket_is_replace";

    /** Bill详情资源 **/
    String BILL_DETAIL_RESOURCE =  "bill_detail_resource";

    /** Bill列表资源 **/
    String BILL_LIST_RESOURCE = "bill_list_resource";

    /** Bill条件校验 **/
    String BILL_DATA_CONDITION = "bill_data_condition";

    /** 校验Bill信息 **/
    String CHECK_BILL_INFO = "check_bill_info";

    /** 校验计算税额 */
    String DROOLS_SCENE_CODE_TICKET_CALCULATE_TAX = "ticket_calculate_tax";


}
