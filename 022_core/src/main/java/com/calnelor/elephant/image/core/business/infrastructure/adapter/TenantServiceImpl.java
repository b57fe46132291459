/*
 * Looks up a single tenant through the tenant Feign client's paged query, either by tenant code or
 * by tenant id. Each hit is cached through Spring's @Cacheable in its own cache, keyed by the
 * argument. Both methods build a query with one filter and log the call with its elapsed time.
 * Only a non-null response with code "1" counts as success. A failed or empty lookup is not
 * cached, so the next call with the same argument goes to the remote service again.
 */
package com.calnelor.elephant.image.core.business.infrastructure.adapter;

import com.google.common.base.Stopwatch;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.TenantModel;
import com.calnelor.domain.tenant.TenantDto;
import com.calnelor.elephant.basecommon.help.JsonHelp;
import com.calnelor.elephant.image.core.business.infrastructure.port.TenantService;
import com.calnelor.feign.global.tenant.TenantFeignClient;

import java.util.Optional;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

/**
 * @Description: 租户相关接口service
 */
@Service
@AllArgsConstructor
public class TenantServiceImpl implements TenantService {

    private static final Logger log = LoggerFactory.getLogger(TenantServiceImpl.class);

    private final TenantFeignClient tenantFeignClient;


    /**
     * 根据tenantCode获取租户
     * @param tenantCode 租户编号
     * @return 租户数据
     */
    @Override
    @Cacheable(cacheNames = "imagev2:getTenantByTenantCode", key = "#root.args[0]",
            unless = "#result == null")
    public Optional<TenantDto> getTenantByTenantCode(String tenantCode) {
        // The cache key is the tenant code. Spring tests the unless clause against the value
        // inside the Optional, so an empty Optional is not cached.
        TenantModel.Request.Query query = new TenantModel.Request.Query();
        query.setTenantCode(tenantCode);

        Stopwatch stopwatch = Stopwatch.createStarted();
        log.info("根据tenantcode:{} 查询tenant,start", tenantCode);

        // The tenant service counts pages from 1, so PageRequest.of(1, 1) asks for one item on the
        // first page and simply takes the first match.
        ResponseEntity<Page<TenantDto>> responseEntity =
                tenantFeignClient.page(query, PageRequest.of(1, 1));
        log.info("根据tenantcode:{} 查询tenant end,result:{},{}", tenantCode,
                JsonHelp.toString(responseEntity), stopwatch);

        // Any other code, or a null response, yields an empty Optional rather than an exception.
        boolean success =
                responseEntity != null && "1".equals(responseEntity.getCode());

        if (success) {
            // Takes the first element of the page's stream, so a successful page with no content
            // also gives an empty Optional.
            return responseEntity.getResult().get().findFirst();
        }
        return Optional.empty();
    }

    /**
     * 根据租户ID获取租户信息
     * @param tenantId 租户id
     * @return 租户dto
     */
    @Override
    @Cacheable(cacheNames = "imagev2:getTenantByTenantId", key = "#root.args[0]",
            unless = "#result == null")
    public TenantDto getTenantByTenantId(Long tenantId) {
        // Unlike the code lookup, this returns a bare TenantDto, so a miss is signalled by null,
        // which the unless clause keeps out of the cache.
        TenantModel.Request.Query query = new TenantModel.Request.Query();
        query.setTenantId(tenantId);

        Stopwatch stopwatch = Stopwatch.createStarted();
        log.info("根据tenantId:{} 查询tenant,start", tenantId);

        // The same first page with size 1 as the lookup by tenant code, so only the first
        // matching entry can be returned.
        ResponseEntity<Page<TenantDto>> responseEntity =
                tenantFeignClient.page(query, PageRequest.of(1, 1));
        log.info("根据tenantId:{} 查询tenant end,result:{},{}", tenantId,
                JsonHelp.toString(responseEntity), stopwatch);

        boolean success =
                responseEntity != null && "1".equals(responseEntity.getCode());

        if (success) {
            Optional<TenantDto> tenantDtoOptional = responseEntity.getResult().get().findFirst();
            if(tenantDtoOptional.isPresent()){
                return tenantDtoOptional.get();
            }
        }
        // Reached on a failed call or on a successful but empty first page.
        return null;
    }

}
