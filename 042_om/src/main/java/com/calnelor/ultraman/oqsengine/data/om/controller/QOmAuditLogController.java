/*
 * Exposes GET /data-om/auditlogs: Spring binds the request parameters into a QPageVo and an
 * OmAuditLog filter, and the result of OmAuditLogService.page is returned wrapped in
 * QDataResponse.ok.
 */
package com.calnelor.ultraman.oqsengine.data.om.controller;

import com.calnelor.ultraman.oqsengine.data.om.audit.OmAuditLog;
import com.calnelor.ultraman.oqsengine.data.om.service.OmAuditLogService;
import com.calnelor.ultraman.oqsengine.data.om.vo.QDataResponse;
import com.calnelor.ultraman.oqsengine.data.om.vo.QPageInfo;
import com.calnelor.ultraman.oqsengine.data.om.vo.QPageVo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/data-om")
public class QOmAuditLogController {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private OmAuditLogService omAuditLogService;

    @GetMapping("/auditlogs")
    public QDataResponse<QPageInfo> queryAuditLogs(QPageVo page, OmAuditLog omAuditLog) {
        return QDataResponse.ok(omAuditLogService.page(page, omAuditLog));
    }
}
