package com.calnelor.elephant.wilmar.image.core.domain.bill;

import com.calnelor.elephant.wilmar.image.core.repository.model.BillOperationLogEntity;

/**
 * 单据操作日志
 */
public interface BillOperationLogService {

    /**
     * 保存单据操作日志
     */
    Long insertBillOperationLog(BillOperationLogEntity billOperationLog);

    /**
     * 保存单据操作日志
     */
    Long insertBillOperationLog(String billCode, String billEntityCode, Integer operationType,
                                Integer pushSystem, Long operationUserId, String operationUserName, String remark);
}
