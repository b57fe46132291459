package com.calnelor.elephant.image.core.domain.log;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.image.core.repository.model.LogApiEntity;
import com.calnelor.elephant.image.core.repository.model.LogBillEntity;
import com.calnelor.elephant.image.core.repository.model.LogMqEntity;

import java.util.List;

/**
 * @ Description ：日志处理接口层
 */
public interface LogService {

    /**
     * 记录操作日志
     *
     * @param logApiEntity
     * @return
     */
    boolean insertLog(LogApiEntity logApiEntity);

    /**
     * 重试接口
     *
     * @param logApiEntityList
     * @return
     */
    boolean retryInterfaces(List<LogApiEntity> logApiEntityList);

    /**
     * 插入MQ信息
     *
     * @param record
     */
    void insertLogMQData(LogMqEntity record);

    /**
     * 插入发票操作日志
     *
     * @param tenantId
     * @param billCode
     * @param origBillStatus
     * @param newBillStatus
     * @param remark
     * @param content
     * @param userId
     * @param userName
     */
    void insertLogBillData(Long tenantId, String billCode, String origBillStatus, String newBillStatus, String remark, JSONObject content, Long userId, String userName);

    /**
     * 插入发票操作日志
     *
     * @param tenantId
     * @param billCode
     * @param origBillStatus
     * @param newBillStatus
     * @param remark
     * @param content
     */
    void insertLogBillData(Long tenantId, String billCode, String origBillStatus, String newBillStatus, String remark, JSONObject content);

    /**
     * 发票状态操作日志
     *
     * @param tenantId
     * @param billCode
     * @param newBillStatus
     * @return
     */
    List<LogBillEntity> selectBillStatusOpLog(Long tenantId, String billCode, Integer newBillStatus);

    /**
     * 发票状态操作日志
     *
     * @param tenantId
     * @param billCode
     * @param newBillStatus
     * @return
     */
    LogBillEntity selectBillStatusOpLogOne(Long tenantId, String billCode, Integer newBillStatus);

    /**
     * 删除API日志表数据
     *
     * @param day
     * @param code
     * @param pageSize
     */
    void deleteLogApiByDateAgo(int day, String code, int pageSize);

    /**
     * 删除MQ日志表数据
     *
     * @param day
     * @param code
     * @param pageSize
     */
    void deleteLogMqByDateAgo(int day, String code, int pageSize);

    /**
     * 释放空间
     */
    void releaseSpace();
}
