package com.calnelor.elephant.image.core.facade.application.calculate.businesslog;

import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.BusinessLog;

import java.util.List;

/**
 * Business log records.
 */
public interface BusinessLogFacade {

    /**
     * 插入业务日志
     *
     * @param businessLog 业务日志实体
     * @return 返回id
     */
    Long insertBusinessLog(BusinessLog businessLog);

    /**
     * 根据id查询业务日志信息
     *
     * @param id id
     * @return 业务日志信息
     */
    List<BusinessLog> selectById(final Long id);

    /**
     * 根据id删除业务日志
     *
     * @param id id
     * @return 是否成功
     */
    boolean deleteById(final Long id);
}
