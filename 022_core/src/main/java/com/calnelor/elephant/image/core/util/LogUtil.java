/*
 * Puts tenant identity and task type into the xlog LogContext so later log output can carry them.
 * Each tenant overload builds a new TenantInfo and passes it to LogContext.setTenantInfo.
 */
package com.calnelor.elephant.image.core.util;

import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;
import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xlog.core.model.TenantInfo;

import javax.validation.constraints.NotNull;

public class LogUtil {

    public static void attachTenantInfo(@NotNull final Long tenantId, @NotNull final String tenantCode) {
        TenantInfo tenantInfo = new TenantInfo();
        // A numeric id is stored as its decimal string, e.g. 42L becomes "42"; a null id throws
        // NullPointerException here.
        tenantInfo.setTenantId(tenantId.toString());
        tenantInfo.setTenantCode(tenantCode);
        LogContext.setTenantInfo(tenantInfo);
    }

    public static void attachTenantInfo(@NotNull final String tenantId, @NotNull final String tenantCode) {
        TenantInfo tenantInfo = new TenantInfo();
        tenantInfo.setTenantId(tenantId);
        tenantInfo.setTenantCode(tenantCode);
        LogContext.setTenantInfo(tenantInfo);
    }

    public static void attachTenantInfo(@NotNull final String tenantCode) {
        TenantInfo tenantInfo = new TenantInfo();
        // Only the code is set; this TenantInfo carries no tenant id.
        tenantInfo.setTenantCode(tenantCode);
        LogContext.setTenantInfo(tenantInfo);
    }

    public static void attachTaskType(final TaskTypeEnum taskType) {
        // Stores the task type's name under the key "taskType_cn"; a null taskType throws
        // NullPointerException.
        LogContext.setLogPoint("taskType_cn", taskType.getName());
    }
}
