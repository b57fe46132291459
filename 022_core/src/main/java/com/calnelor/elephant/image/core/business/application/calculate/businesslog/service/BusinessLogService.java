package com.calnelor.elephant.image.core.business.application.calculate.businesslog.service;

import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.BusinessLog;

import java.util.List;
import java.util.Map;

/**
 * 业务日志服务层
 */
public interface BusinessLogService {

  /**
   * 插入业务日志
   */
  Long insertBusinessLog(Map<String,Object> entityMap);

  /**
   * 根据业务id查询业务日志
   */
  List<BusinessLog> selectById(Long businessId);

  /**
   * 根据业务编码查询业务日志
   */
  List<BusinessLog> selectByCode(String businessCode);

  /**
   * 根据id删除日志
   */
  Integer deleteById(Long id);
}
