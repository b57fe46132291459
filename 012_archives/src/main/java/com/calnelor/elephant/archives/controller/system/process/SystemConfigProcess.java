/*
 * Returns every system configuration entry for one tenant: process takes the tenant id out of the
 * SystemConfigRequest, asks SystemFacade.findAllConfigs for the matching SystemConfig list, and
 * returns it with the message "success".
 */
package com.calnelor.elephant.archives.controller.system.process;

import com.calnelor.elephant.archives.client.dto.system.SystemConfigRequest;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.SystemConfig;
import com.calnelor.elephant.archives.core.facade.query.SystemFacade;
import com.calnelor.elephant.archives.mapper.SystemConfigMapper;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import java.util.List;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

/**
 * 系统配置
 *
 */
@Dispatch(isDefault = true)
@Service
public class SystemConfigProcess extends AbstractProcess<SystemConfigRequest, List<SystemConfig>> {

  private final SystemFacade systemFacade;
  private final SystemConfigMapper systemConfigMapper;

  public SystemConfigProcess(SystemFacade systemFacade, SystemConfigMapper systemConfigMapper) {
    this.systemFacade = systemFacade;
    this.systemConfigMapper = systemConfigMapper;
  }

  /**
   * No checks are made on the request; SystemController builds it from the logged-in user's tenant
   * id.
   */
  @Override
  protected void check(SystemConfigRequest systemConfigRequest) throws ValidationException {

  }

  @Override
  protected CommonResponse<List<SystemConfig>> process(SystemConfigRequest systemConfigRequest)
      throws RuntimeException {
    // The facade's list is passed through unchanged as the response data.
    List<SystemConfig> configResponses = systemFacade.findAllConfigs(systemConfigRequest.getTenantId());
    // Unlike the sorting processes, this response carries a payload: the configuration list
    // itself.
    return CommonResponse.ok("success", configResponses);
  }
}
