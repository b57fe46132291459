/*
 * Exposes GET endpoints that return the current tenant's system configuration and type lists, plus
 * one that refreshes a named cache. Each tenant-scoped handler reads the tenant id from
 * UserInfoHolder for the logged-in user and obtains a process object through
 * BaseController.process. The configs endpoint wraps the tenant id in a SystemConfigRequest and
 * calls execute, while the type lists and the cache refresh call public methods of
 * SystemConfigTypeProcess directly, since that class does not extend AbstractProcess.
 */
package com.calnelor.elephant.archives.controller.system.controller;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import com.calnelor.elephant.archives.client.annotation.ApiV1Archives;
import com.calnelor.elephant.archives.client.dto.system.SystemConfigRequest;
import com.calnelor.elephant.archives.controller.BaseController;
import com.calnelor.elephant.archives.controller.system.process.SystemConfigProcess;
import com.calnelor.elephant.archives.controller.system.process.SystemConfigTypeProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.validation.constraints.NotBlank;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;

/**
 * 系统操作API
 *
 */
@Api(tags = "系统配置")
@ApiV1Archives
public class SystemController extends BaseController {

  /**
   * 系统配置
   *
   */
  @GetMapping(value = "/system/configs", produces = APPLICATION_JSON_VALUE)
  @ApiOperation("系统配置")
  public CommonResponse config() {
    // The SystemConfigRequest carries only the tenant id here, and SystemConfigProcess reads
    // nothing else from it.
    return process(SystemConfigProcess.class).execute(new SystemConfigRequest(UserInfoHolder.get().getTenantId()));
  }

  /**
   * 会计资料类型配置
   *
   */
  @GetMapping(value = "/system/account-data-types", produces = APPLICATION_JSON_VALUE)
  @ApiOperation("会计资料类型配置")
  public CommonResponse accountDataTypes() {
    // The tenant id is read at request time, so each call returns the configuration of whoever is
    // logged in.
    return process(SystemConfigTypeProcess.class)
        .getAllAccountDataTypeConfigDtos(UserInfoHolder.get().getTenantId());
  }

  /**
   * 档案类型配置
   *
   */
  @GetMapping(value = "/system/archive-types", produces = APPLICATION_JSON_VALUE)
  @ApiOperation("档案类型配置")
  public CommonResponse archiveTypes() {
    return process(SystemConfigTypeProcess.class).getAllArchivesTypeConfigDtos(UserInfoHolder.get().getTenantId());
  }

  /**
   * 刷新缓存
   *
   */
  @GetMapping(value = "/system/refresh-cache/{cache-key}", produces = APPLICATION_JSON_VALUE)
  @ApiOperation("刷新缓存")
  public CommonResponse refreshCache(@PathVariable("cache-key") @NotBlank String cacheKey) {
    // The cache key comes straight from the path and no tenant id is passed, unlike the other
    // three endpoints.
    return process(SystemConfigTypeProcess.class).refreshCache(cacheKey);
  }
}
