/*
 * Serves tenant-scoped type configuration lists and a cache refresh for SystemController by
 * calling SystemFacade directly; it has no check/process pair, so each public method is its own
 * entry point and wraps the facade result in a "success" response.
 */
package com.calnelor.elephant.archives.controller.system.process;

import com.calnelor.elephant.archives.core.facade.dto.system.AccountDataTypeConfigDto;
import com.calnelor.elephant.archives.core.facade.dto.system.ArchivesTypeConfigDto;
import com.calnelor.elephant.archives.core.facade.query.SystemFacade;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import java.util.List;

import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
public class SystemConfigTypeProcess {

  private final SystemFacade systemFacade;

  public SystemConfigTypeProcess(SystemFacade systemFacade) {
    this.systemFacade = systemFacade;
  }

  public CommonResponse<List<ArchivesTypeConfigDto>> getAllArchivesTypeConfigDtos(long tenantId) {
    return CommonResponse.ok("success", systemFacade.getAllArchivesTypeConfigDtos(tenantId));
  }

  public CommonResponse<List<AccountDataTypeConfigDto>> getAllAccountDataTypeConfigDtos(long tenantId) {
    return CommonResponse
        .ok("success", systemFacade.getAllAccountDataTypeConfigDtos(tenantId));
  }

  /**
   * Whenever refreshCache returns, the response is "success"; failures surface only as exceptions
   * thrown from the facade.
   */
  public CommonResponse refreshCache(String cacheKey) {
    systemFacade.refreshCache(cacheKey);
    return CommonResponse.ok("success");
  }
}
