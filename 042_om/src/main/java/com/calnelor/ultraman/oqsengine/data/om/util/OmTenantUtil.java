/*
 * Reads the current tenant from ContextService. It uses that tenant to add a tenant_id equality
 * filter to query conditions and to fill the tenant fields of audit logs. skipTenant sets a
 * context flag that suppresses the filter.
 */
package com.calnelor.ultraman.oqsengine.data.om.util;

import com.calnelor.ultraman.oqsengine.data.om.audit.OmAuditLog;
import com.calnelor.ultraman.oqsengine.sdk.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.xplat.galaxy.framework.context.ContextKey;
import com.calnelor.xplat.galaxy.framework.context.ContextKeys;
import com.calnelor.xplat.galaxy.framework.context.ContextService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 租户: 查询只看当前租户(tenant_id)的数据, 除非本次请求跳过租户
 */
@Component
public class OmTenantUtil {

    enum OmKeys implements ContextKey<Boolean> { SKIP_TENANT }

    @Autowired
    private ContextService contextService;

    public void skipTenant() {
        contextService.set(OmKeys.SKIP_TENANT, true);
    }

    /**
     * Prefers the Long tenant key and falls back to parsing the text key. For example, null and
     * "42" give 42, both unset give null, and non-numeric text throws NumberFormatException.
     */
    private Long tenantId() {
        Long tenantId = contextService.get(ContextKeys.LongKeys.TENANT_ID);
        String tenantIdText = contextService.get(ContextKeys.StringKeys.TENANTID_KEY);
        return tenantId != null || tenantIdText == null ? tenantId : Long.valueOf(tenantIdText);
    }

    public void buildTenantCondition(ConditionQueryRequest condition) {
        Long tenantId = tenantId();
        // Boolean.TRUE.equals treats an unset flag as false. A missing tenant or a null condition
        // leaves the query unfiltered.
        if (condition != null && tenantId != null && !Boolean.TRUE.equals(contextService.get(OmKeys.SKIP_TENANT))) {
            new RequestBuilder(condition).field("tenant_id", ConditionOp.eq, tenantId);
        }
    }

    public void setAuditLogTenantInfo(OmAuditLog auditLog) {
        auditLog.setTenantId(tenantId());
        auditLog.setTenantCode(contextService.get(ContextKeys.StringKeys.TENANTCODE_KEY));
    }
}
