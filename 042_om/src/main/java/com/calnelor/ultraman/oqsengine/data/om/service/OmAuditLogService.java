package com.calnelor.ultraman.oqsengine.data.om.service;

import com.calnelor.ultraman.oqsengine.data.om.audit.OmAuditLog;
import com.calnelor.ultraman.oqsengine.data.om.vo.QPageInfo;
import com.calnelor.ultraman.oqsengine.data.om.vo.QPageVo;

/**
 * desc :  审计日志信息接口
 * name : OmAuditLogService
 *
 */

public interface OmAuditLogService {
    /**
     * 获取审计信息
     *
     * @param qPageVo
     * @param auditLog
     * @return
     */
    QPageInfo page(QPageVo qPageVo, OmAuditLog auditLog);

    /**
     * 保存审计信息
     * @param auditLog
     * @return
     */
    int save(OmAuditLog auditLog);

}
