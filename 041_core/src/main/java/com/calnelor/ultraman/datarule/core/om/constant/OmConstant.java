/*
 * Holds the string codes for the pangu tenant, its admin, app admin, developer and devops roles,
 * and a template for per-app devops role codes.
 */
package com.calnelor.ultraman.datarule.core.om.constant;

public class OmConstant {

    /** 盘古租户代码 */
    public static final String ULTRAMAN_TENANT_CODE = "pangu";

    /** OQS Admin */
    public static final String ULTRAMAN_ADMIN = "ultramanAdmin";

    /** APP 管理员 */
    public static final String ULTRAMAN_APP_ADMIN = "appAdmin";

    public static final String ULTRAMAN_APP_DEVELOPER = "appDeveloper";

    /** 应用运维人员 */
    public static final String ULTRAMAN_APP_DEVOPS = "appDevOps";
    /**
     * Filled with an app code, so "crm" gives "crmDevOps".
     */
    public static final String ULTRAMAN_APP_DEVOPS_FORMAT = "%sDevOps";
}
