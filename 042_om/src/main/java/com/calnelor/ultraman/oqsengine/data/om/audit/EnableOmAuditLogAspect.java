/*
 * Records an audit entry after any method annotated with EnableOmAuditLog returns normally, but
 * only when the audit-log enabled property is true. It reads the business-object id from the first
 * argument and fills in the object's code and name through EntityService. It picks an operation
 * type from the intercepted method's name, serializes the arguments and the ResponseEntity body as
 * JSON, and passes the entry to OmAuditLogService.save. The intercepted result is returned
 * unchanged.
 */
package com.calnelor.ultraman.oqsengine.data.om.audit;

import com.alibaba.fastjson.JSON;
import com.calnelor.ultraman.oqsengine.data.om.enums.QOperateType;
import com.calnelor.ultraman.oqsengine.data.om.service.OmAuditLogService;
import com.calnelor.ultraman.oqsengine.sdk.service.EntityService;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.Response;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.ResponseEntity;

/**
 * 审计日志切面.
 */
@Aspect
@Configuration
public class EnableOmAuditLogAspect {

    /**
     * The default is false when the property is absent, so auditing stays off unless it is
     * configured.
     */
    @Value("${xplat.meta.oqsengine.data.om.audit-log.enabled:false}")
    private Boolean auditLogEnabled;

    @Autowired
    private EntityService entityService;

    @Autowired
    private OmAuditLogService omAuditLogService;

    /**
     * This runs only after a normal return, so a thrown exception skips auditing. It expects the
     * first argument to be the business-object id and the result to be a ResponseEntity, because
     * the body is cast without a check.
     */
    @AfterReturning(value = "@annotation(com.calnelor.ultraman.oqsengine.data.om.audit.EnableOmAuditLog)",
        returning = "result")
    public Object afterRunning(JoinPoint joinPoint, Object result) {
        if (auditLogEnabled == null || !auditLogEnabled) {
            return result;
        }

        Object[] args = joinPoint.getArgs();
        OmAuditLog omAuditLog = new OmAuditLog();

        // A Long or a numeric String gives the id. Any other type leaves it null and skips the
        // entity lookup. A non-numeric String makes Long.valueOf throw NumberFormatException.
        omAuditLog.setBoId(getLong(args[0]));
        if (omAuditLog.getBoId() != null) {
            entityService.load(omAuditLog.getBoId().toString())
                .ifPresent(entityClass -> {
                    omAuditLog.setBoCode(entityClass.code());
                    omAuditLog.setBoName(entityClass.name());
                });
        }

        // A method name that is not listed leaves operateType null, but the entry is still saved.
        switch (joinPoint.getSignature().getName()) {
            case "singleDelete":
                omAuditLog.setEntityId(String.valueOf(args[1]));
                omAuditLog.setOperateType(QOperateType.SINGLE_DELETE.name());
                break;
            case "singleCreate":
                omAuditLog.setOperateType(QOperateType.SINGLE_CREATE.name());
                // A create has no entity id among its arguments, so the new id is read from the
                // Response result inside the returned body.
                omAuditLog.setEntityId(
                        ((Response<String>)((ResponseEntity) result).getBody()).getResult());
                break;
            case "singleModify":
                omAuditLog.setEntityId(String.valueOf(args[1]));
                omAuditLog.setOperateType(QOperateType.SINGLE_MODIFY.name());
                break;
            case "importEntities":
                omAuditLog.setOperateType(QOperateType.IMPORT.name());
                args[1] = null; // file流不记录
                break;
            case "batchDelete":
                omAuditLog.setOperateType(QOperateType.BATCH_DELETE.name());
                break;
            case "batchModify":
                omAuditLog.setOperateType(QOperateType.BATCH_MODIFY.name());
                break;
            case "batchModifyAll":
                omAuditLog.setOperateType(QOperateType.BATCH_MODIFY_ALL.name());
                break;
        }

        // The arguments are serialized after the switch, so the import argument nulled above is
        // left out.
        omAuditLog.setRequestData(JSON.toJSONString(args));
        omAuditLog.setResponseData(JSON.toJSONString(((ResponseEntity) result).getBody()));

        omAuditLogService.save(omAuditLog);

        return result;
    }

    private Long getLong(Object arg) {
        if (arg instanceof Long) {
            return (Long) arg;
        }

        if (arg instanceof String) {
            return Long.valueOf((String) arg);
        }

        return null;
    }


}
