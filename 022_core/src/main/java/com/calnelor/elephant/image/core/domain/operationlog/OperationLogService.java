package com.calnelor.elephant.image.core.domain.operationlog;

import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.OperationLog;

/**
 * Two ways to write an operation log: a prebuilt entity, or fields from which one is built.
 */
public interface OperationLogService {

    Long insertOperationLog(OperationLog operationLog);

    Long insertOperationLog(String operationEntity, String operationNo, String operationType, String operationUserName, String remark);
}
