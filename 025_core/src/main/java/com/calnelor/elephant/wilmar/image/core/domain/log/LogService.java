/*
 * Declares logging operations for API calls, MQ messages and bill status changes, the replay of
 * logged API calls, and batch purges of old API, MQ and deletion-log rows.
 */
package com.calnelor.elephant.wilmar.image.core.domain.log;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.wilmar.image.core.repository.model.LogApiEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.LogBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.LogMqEntity;

import java.util.List;

public interface LogService {
    boolean insertLog(LogApiEntity logApiEntity);

    /**
     * Re-invokes each logged method by its method code; returns false when a method code is not
     * registered or an invocation fails.
     */
    boolean retryInterfaces(List<LogApiEntity> logApiEntityList);

    void insertLogMQData(LogMqEntity logMqEntity);

    void insertLogBillData(Long tenantId, String billCode, Integer origBillStatus, Integer newBillStatus, String remark, JSONObject content, Long userId, String userName);

    /**
     * Same as the eight-argument form but without a user; the implementation records user ID 0 and
     * an empty user name.
     */
    void insertLogBillData(Long tenantId, String billCode, Integer origBillStatus, Integer newBillStatus, String remark, JSONObject content);

    List<LogBillEntity> selectBillStatusOpLog(Long tenantId, String billCode, Integer newBillStatus);

    LogBillEntity selectBillStatusOpLogOne(Long tenantId, String billCode, Integer newBillStatus);

    /**
     * methodCodes is a comma-separated list, and the purge runs in batches of pageSize until no
     * matching rows older than the cutoff remain.
     */
    void deleteLogApiByDateAgo(int dayAgo, String methodCodes, int pageSize);

    void deleteLogMqByDateAgo(int dayAgo, String methodCodes, int pageSize);

    void clearDeleteLogDateAgo(int dayAgo, String methodCodes, int pageSize);
}
