/*
 * Decides whether a user may skip the next check. A user skips only in the pangu tenant, and only
 * when holding the global admin role or the devops role built for the given app.
 */
package com.calnelor.ultraman.datarule.core.om.util;

import com.calnelor.ultraman.datarule.core.om.constant.OmConstant;

import java.util.Set;

public class OmUtil {

    public static boolean skip(String appCode, String tenantCode, Set<String> userRoleCodes) {
        if (!OmConstant.ULTRAMAN_TENANT_CODE.equals(tenantCode)) {
            // 只有租户代码为盘古的时候才考虑是否跳过下一步验证
            return false;
        }

        // 获取应用运维角色的代码
        String appDevopsRoleCode = String.format(OmConstant.ULTRAMAN_APP_DEVOPS_FORMAT, appCode);
        // A null role set never skips.
        if (userRoleCodes != null && (userRoleCodes.contains(OmConstant.ULTRAMAN_ADMIN) || userRoleCodes.contains(appDevopsRoleCode))) {
            // 盘古租户的管理员或应用运维人员直接跳过
            return true;
        }
        return false;
    }

}
