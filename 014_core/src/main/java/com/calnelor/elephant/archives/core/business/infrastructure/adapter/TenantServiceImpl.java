/*
 * Looks up a tenant by code through the tenant Feign client, caching results in Spring's
 * "uc_tenant_info" cache keyed by the tenant code. Because the return type is Optional, Spring
 * tests the unwrapped value in the unless condition, so an empty result is not cached.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.adapter;

import com.google.common.base.Stopwatch;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.TenantModel;
import com.calnelor.domain.tenant.TenantDto;
import com.calnelor.elephant.archives.core.business.infrastructure.UserCenterResponse;
import com.calnelor.elephant.archives.core.business.infrastructure.port.TenantService;
import com.calnelor.elephant.archives.core.business.util.JsonUtils;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.feign.global.tenant.TenantFeignClient;

import io.vavr.control.Try;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

@Service
public class TenantServiceImpl implements TenantService {

    private static final Logger log = LoggerFactory.getLogger(TenantServiceImpl.class);

    private final TenantFeignClient tenantFeignClient;

    public TenantServiceImpl(TenantFeignClient tenantFeignClient) {
        this.tenantFeignClient = tenantFeignClient;
    }

    @Override
    @Cacheable(value = "uc_tenant_info", unless = "#result == null ")
    public Optional<TenantDto> getTenantByTenantCode(String tenantCode) {
        TenantModel.Request.Query query = new TenantModel.Request.Query();
        query.setTenantCode(tenantCode);

        // Times the remote call so its duration appears in the end log line.
        Stopwatch stopwatch = Stopwatch.createStarted();
        log.info("根据tenantCode:{} 查询tenant,start", tenantCode);
        // Any exception from the Feign call becomes a null response instead of propagating.
        ResponseEntity<Page<TenantDto>> responseEntity = Try.of(() -> tenantFeignClient.page(query, PageRequest.of(1, 1))).getOrNull();
        log.info("根据tenantCode:{} 查询tenant end,result:{},{}", tenantCode, JsonUtils.toJsonString(responseEntity), stopwatch.toString());
        // Success needs a non-null response whose code equals UserCenterResponse.OK.
        boolean success = null != responseEntity && UserCenterResponse.OK.equals(responseEntity.getCode());

        // The two checks are given conditions that are true when the call failed or when the page
        // held no tenant.
        ValidateUtils.checkArgument(!success, String.format("根据tenantCode:%s  未查询到信息!", tenantCode));
        ValidateUtils.checkArgument(!responseEntity.getResult().get().findFirst().isPresent(), String.format("根据tenantCode:%s  未查询到租户信息!", tenantCode));

        return responseEntity.getResult().get().findFirst();
    }


}
