/*
 * Gates audit-log queries and saves behind a configuration flag that defaults to false. When the
 * flag is on, both methods stamp the log with the configured application id and code before
 * handing it to the DAO. Queries also get tenant info from the tenant utility, and saves get
 * operator and tenant values from the request context. When the flag is off, page returns an empty
 * page and save returns -1 without touching the DAO.
 */
package com.calnelor.ultraman.oqsengine.data.om.service.impl;

import com.calnelor.ultraman.oqsengine.data.om.audit.OmAuditLog;
import com.calnelor.ultraman.oqsengine.data.om.audit.OmAuditLogDao;
import com.calnelor.ultraman.oqsengine.data.om.service.OmAuditLogService;
import com.calnelor.ultraman.oqsengine.data.om.util.OmTenantUtil;
import com.calnelor.ultraman.oqsengine.data.om.vo.QPageInfo;
import com.calnelor.ultraman.oqsengine.data.om.vo.QPageVo;
import com.calnelor.xplat.galaxy.framework.context.ContextKeys;
import com.calnelor.xplat.galaxy.framework.context.ContextService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * desc :  审计日志信息接口
 * name : OmAuditLogServiceImpl
 */
@Service
public class OmAuditLogServiceImpl implements OmAuditLogService {
    /**
     * Defaults to false when the property is absent; it is a Boolean, so the checks below treat
     * null as disabled too.
     */
    @Value("${xplat.meta.oqsengine.data.om.audit-log.enabled:false}")
    private Boolean auditLogEnabled;

    @Value("${xplat.meta.oqsengine.permissions.app-id}")
    private Long appId;

    @Value("${xplat.meta.oqsengine.data.om.app-code}")
    private String appCode;

    @Autowired
    private OmTenantUtil omTenantUtil;

    @Autowired
    private ContextService contextService;

    /**
     * With required=false, Spring leaves this null when no DAO bean exists.
     */
    @Autowired(required = false)
    private OmAuditLogDao omAuditLogDao;


    @Override
    public QPageInfo page(QPageVo page, OmAuditLog auditLog) {
        if (this.auditLogEnabled != null && this.auditLogEnabled) {
            // The caller's auditLog is changed in place, so it still carries the tenant and app
            // values after the call.
            omTenantUtil.setAuditLogTenantInfo(auditLog);
            auditLog.setAppId(appId);
            auditLog.setAppCode(appCode);

            return omAuditLogDao.page(page, auditLog);
        }
        return new QPageInfo<>();
    }

    @Override
    public int save(OmAuditLog auditLog) {

        if (this.auditLogEnabled != null && this.auditLogEnabled) {

            auditLog.setAppId(appId);
            auditLog.setAppCode(appCode);
            // Operator and tenant values come from the current request context and overwrite
            // whatever the caller set on the log.
            auditLog.setOperatorId(contextService.get(ContextKeys.LongKeys.ID));
            auditLog.setOperatorCode(contextService.get(ContextKeys.StringKeys.USERNAME));
            auditLog.setOperatorName(contextService.get(ContextKeys.StringKeys.USER_DISPLAYNAME));
            auditLog.setTenantId(contextService.get(ContextKeys.LongKeys.TENANT_ID));
            auditLog.setTenantCode(contextService.get(ContextKeys.StringKeys.TENANTCODE_KEY));

            return omAuditLogDao.insert(auditLog);
        }
        // -1 marks a save that was skipped because auditing is disabled.
        return -1;
    }
}
