/*
 * Wraps two remote cooperation services behind CooperateService and adds caching to both lookups.
 * getCooperateFlag caches its Boolean in Redis by hand for 300 seconds, but only when the remote
 * call succeeds. getCoopRelations relies on Spring's @Cacheable, which skips null results, so
 * failures are retried on the next call. The annotation takes effect only when the method is
 * called through the Spring proxy.
 */
package com.calnelor.elephant.image.core.business.infrastructure.adapter;

import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.image.core.business.infrastructure.domain.coop.CoopRelationsDTO;
import com.calnelor.elephant.image.core.business.infrastructure.domain.coop.CoopResponse;
import com.calnelor.elephant.image.core.business.infrastructure.domain.cooperate.CooperateRequest;
import com.calnelor.elephant.image.core.business.infrastructure.domain.cooperate.CooperateResponse;
import com.calnelor.elephant.image.core.business.infrastructure.feign.CoopClient;
import com.calnelor.elephant.image.core.business.infrastructure.feign.CooperateClient;
import com.calnelor.elephant.image.core.business.infrastructure.port.CooperateService;
import com.calnelor.general.utils.exception.BusinessException;

import lombok.extern.slf4j.Slf4j;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class CooperateServiceImpl implements CooperateService {

    private final CooperateClient cooperateClient;
    private final RedisUtils redisUtils;
    private final CoopClient coopClient;



    public CooperateServiceImpl(CooperateClient cooperateClient, RedisUtils redisUtils, CoopClient coopClient) {
        this.cooperateClient = cooperateClient;
        this.redisUtils = redisUtils;
        this.coopClient = coopClient;
    }

    /**
     * 查询是否存在协同关系
     * cache:
     * +-- key = imagev2:getCooperateFlag:{purchaserTenantId}:{sellerTenantId}:{purchaserCompanyId}:{sellerCompanyId} , value = {true | false}
     */
    @Override
    public Boolean getCooperateFlag(CooperateRequest request) {

        // For example, purchaser tenant 1, seller tenant 2 and companies 3 and 4 give
        // "imagev2:getCooperateFlag:1:2:3:4". Null ids appear as "null".
        String cacheKey = String.format("%s:%s:%s:%s:%s",
                "imagev2:getCooperateFlag",
                request.getPurchaserTenantId(),
                request.getSellerTenantId(),
                request.getPurchaserCompanyId(),
                request.getSellerCompanyId());

        Boolean result = false;

        try {

            // 返回缓存
            if (null != (result = (Boolean) redisUtils.get(cacheKey))) {
                // A cached false is a non-null Boolean, so it is also served from cache.
                log.info("getCooperateFlag,入参:{},出参缓存:{}", request, result);
                return result;
            }

            CooperateResponse response = cooperateClient.getCoordination(request);
            log.info("getCooperateFlag,入参:{},出参:{}", request, response);

            // A missing response, a code other than "1" or a null result returns false without
            // caching, so the next call queries again.
            if (null == response || !"1".equals(response.getCode()) || null == response.getResult()) {
                return false;
            }

            // One or more coordination entries means true, and an empty list means false. Both
            // outcomes are cached.
            result = response.getResult().size() > 0;
            // 缓存5分钟
            redisUtils.set(cacheKey, result, 5 * 60L);
        } catch (Exception e) {
            log.error("getCooperateFlag,接口：[POST /api/ant-coop-center/ms/api/v1/coop-center/bsCoordination/getCoordinationAndRuleList]，入参:{},异常:{}", request, e);

            // Redis errors land here too, so a cache outage fails the call rather than falling
            // back to the remote service.
            throw new BusinessException("查询协同关系异常;");
        }

        return result;

    }

    /**
     * 查询协同关系
     *
     * @param buyerTenantCode 买方租户code
     * @param sellerTaxNo     卖方企业税号
     */
    @Cacheable(value = "imagev2:getCoopRelations", key = "#buyerTenantCode + ':' + #sellerTaxNo", unless = "#result == null")
    @Override
    public CoopRelationsDTO getCoopRelations(String buyerTenantCode, String sellerTaxNo) {
        try {
            log.info("getCoopRelations,buyerTenantCode:{},sellerTaxNo:{}", buyerTenantCode, sellerTaxNo);
            CoopResponse<CoopRelationsDTO> response = coopClient.getCoopRelations(buyerTenantCode, sellerTaxNo);
            log.info("getCoopRelations,buyerTenantCode:{},sellerTaxNo:{},出参:{}", buyerTenantCode, sellerTaxNo, response);
            // A call that is not successful returns null, which the unless clause keeps out of the
            // cache.
            if (!response.isSuccess()) {
                return null;
            }
            return response.getResult();
        } catch (Exception e) {
            // Exceptions are logged and swallowed, so callers see null for both failure and
            // absence.
            log.error(String.format("getCoopRelations,buyerTenantCode:%s,sellerTaxNo:%s", buyerTenantCode, sellerTaxNo), e);
        }
        return null;
    }

}
