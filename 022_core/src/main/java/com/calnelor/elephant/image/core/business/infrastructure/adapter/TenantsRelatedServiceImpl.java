/*
 * Returns the tenants related to a tenant code, reading a Redis entry first. On a miss it calls
 * the related-tenants Feign client and caches its answer for 300 seconds. A failed Feign call
 * yields an empty list, while any other failure is logged and rethrown as a BusinessException.
 */
package com.calnelor.elephant.image.core.business.infrastructure.adapter;

import com.calnelor.domain.tenant.TenantDto;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.image.core.business.infrastructure.domain.TenantsRelatedResponse;
import com.calnelor.elephant.image.core.business.infrastructure.feign.TenantsRelatedClient;
import com.calnelor.elephant.image.core.business.infrastructure.port.TenantsRelatedService;
import com.calnelor.general.utils.exception.BusinessException;

import feign.FeignException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * @description: 关联租户 service
 */
@Service
@AllArgsConstructor
public class TenantsRelatedServiceImpl implements TenantsRelatedService {

    private static final Logger log = LoggerFactory.getLogger(TenantsRelatedServiceImpl.class);
    private final TenantsRelatedClient tenantsRelatedClient;
    private final RedisUtils redisUtils;


    /**
     * 查询关联租户
     *
     * @param tenantCode 租户编号
     * @return 关联租户列表
     */
    @Override
    public List<TenantDto> getTenantsRelated(String tenantCode) {
        // The key is the fixed prefix and the tenant code joined by a colon, e.g. code T1 gives
        // imagev2:getTenantsRelated:T1.
        String cacheKey = String.format("%s:%s", "imagev2:getTenantsRelated", tenantCode);
        List<TenantDto> resultList = new ArrayList<>();
        try {
            // Any non-null cached value counts as a hit, including an empty list stored earlier,
            // and it is cast unchecked to a collection of TenantDto.
            if (null != redisUtils.get(cacheKey)) {
                resultList.addAll((Collection<? extends TenantDto>) redisUtils.get(cacheKey));
                log.info("getTenantsRelated,入参tenantCode:{},出参缓存:{}", tenantCode, resultList);
                return resultList;
            }

            TenantsRelatedResponse response = tenantsRelatedClient.getTenants(tenantCode);
            log.info("getTenantsRelated,入参tenantCode:{},出参接口:{}", tenantCode, response);
            // Only a response with code "1" and a non-null result is cached. An empty result list
            // is stored too, so for the next 300 seconds that tenant gets an empty list from the
            // cache.
            if (response != null && "1".equals(response.getCode()) && response.getResult() != null) {
                resultList.addAll(response.getResult());
                // 缓存300s
                redisUtils.set(cacheKey, resultList, 300L);
            }
        } catch (FeignException e) {
            // A Feign error is only logged, so the caller receives the list as it stands, which is
            // still empty at this point.
            log.error("getTenantsRelated,入参tenantCode:{},租户不存在:{}", tenantCode, e.getMessage());
        } catch (Exception e) {
            log.error("getTenantsRelated,接口：[GET /api/global/v2/tenants/related?tenantCode={tenantCode}&status=1],入参:{},异常",
                tenantCode, e);
            throw new BusinessException("查询关联租户异常;");
        }
        return resultList;
    }
}
