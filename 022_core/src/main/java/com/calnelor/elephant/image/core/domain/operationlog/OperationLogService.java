/*
 * Declares two ways to record an operation log and get back a Long: from a prepared entity, or
 * from its separate fields.
 */
package com.calnelor.elephant.image.core.domain.operationlog;

import com.calnelor.elephant.image.core.repository.model.OperationLogEntity;

public interface OperationLogService {

    Long insertOperationLog(OperationLogEntity operationLog);

    Long insertOperationLog(String operationEntity, String operationNo, String operationType, String operationUserName, String remark);
}
