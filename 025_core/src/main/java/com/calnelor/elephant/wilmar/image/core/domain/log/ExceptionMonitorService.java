package com.calnelor.elephant.wilmar.image.core.domain.log;

import com.calnelor.elephant.wilmar.image.core.repository.model.ExceptionMonitorEntity;

import java.util.List;

/**
 * 异常监控日志
 */
public interface ExceptionMonitorService {

    /**
     * 插入异常监控日志
     */
    Long insertExceptionMonitor(ExceptionMonitorEntity exceptionMonitorEntity);

    /**
     * 查询需要重试的监控数据
     */
    List<ExceptionMonitorEntity> selectNeedRetryException();

    /**
     * 通过id查询监控数据
     */
    ExceptionMonitorEntity selectExceptionMonitorById(Long id);

    /**
     * 删除异常
     */
    boolean deleteExceptionMonitorById(Long tenantId, Long id);

    /**
     * 更新异常监控数据
     */
    Integer updateExceptionMonitor(ExceptionMonitorEntity exceptionMonitorEntity);
}
