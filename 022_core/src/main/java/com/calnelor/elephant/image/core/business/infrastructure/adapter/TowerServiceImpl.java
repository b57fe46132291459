/*
 * Wraps the tower Feign client: the two file-conversion calls are passed straight through, and the
 * whitelist keyword lookup adds a four-level Redis cache in front of the rule-detail query. The
 * keyword lookup builds four keys, from the narrowest (tenant, both tax numbers, system, keyword
 * type) to the broadest (tenant, system, keyword type), and returns the first cached list it
 * finds. Otherwise it queries the tower service and turns the response into keywords of the
 * requested type with handleResponse. setCacheBasedOnConditions then stores a non-empty list under
 * the key matching the scope the returned rule reports.
 */
package com.calnelor.elephant.image.core.business.infrastructure.adapter;

import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.image.core.business.infrastructure.domain.tower.TowerFileTranFormRequest;
import com.calnelor.elephant.image.core.business.infrastructure.domain.tower.TowerFileTranFormResponse;
import com.calnelor.elephant.image.core.business.infrastructure.domain.tower.TowerResponse;
import com.calnelor.elephant.image.core.business.infrastructure.domain.tower.TowerWhitelistRuleRequest;
import com.calnelor.elephant.image.core.business.infrastructure.domain.tower.TowerWhitelistRuleResult;
import com.calnelor.elephant.image.core.business.infrastructure.domain.tower.WhitelistKeyWordTypeEnum;
import com.calnelor.elephant.image.core.business.infrastructure.feign.TowerClient;
import com.calnelor.elephant.image.core.business.infrastructure.port.TowerService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * @description: 塔相关接口 service
 */
@Service
@AllArgsConstructor
public class TowerServiceImpl implements TowerService {

    private static final Logger log = LoggerFactory.getLogger(TowerServiceImpl.class);

    private final TowerClient towerClient;

    private final RedisUtils redisUtils;


    /**
     * @param tenantId      租户id
     * @param convertType   转换类型
     * @param userId        用户ID
     * @param resultType    结果类型
     * @param tranFormRequest 请求体
     * @return com.calnelor.elephant.image.core.business.infrastructure.domain.tower.TowerResponse<com.calnelor.elephant.image.core.business.infrastructure.domain.tower.TowerFileTranFormResponse>
     * @description 中台文件转换
     */
    @Override
    public TowerResponse<TowerFileTranFormResponse> sendFileTranForm(Long tenantId, int convertType, Long userId, int resultType, TowerFileTranFormRequest tranFormRequest) {
        // No caching, logging or error handling is added; the response is returned as the client
        // gives it.
        return towerClient.sendFileTranForm(tenantId,convertType,userId,resultType,tranFormRequest);
    }

    /**
     * @param tenantId  租户编号
     * @param convertId id
     * @description 查询文件转换结果
     */
    @Override
    public TowerResponse<TowerFileTranFormResponse> selectResult(Long tenantId, String convertId) {
        return towerClient.selectResult(tenantId, convertId);
    }


    /**
     * 中台查询白名单规则配置详细明细的算法
     * @return java.util.List<java.lang.String>
     */
    @Override
    public List<String> getWhitelistKeyWords(WhitelistKeyWordTypeEnum keyWordType, Long tenantId, String purchaserTaxNo, String sellerTaxNo, String systemOrig) {
        List<String> resultList = new ArrayList<>();

        try {
            // With tenantId 7, purchaser P, seller S, system X and keyword code C, this gives
            // imagev2:getWhitelistKeyWords:company:7:P:S:X:C, and the tenant key becomes
            // imagev2:getWhitelistKeyWords:tenant:7:X:C.
            String companyCacheKey = buildCacheKey("imagev2:getWhitelistKeyWords", "company", tenantId, purchaserTaxNo, sellerTaxNo, systemOrig, keyWordType.getCode());
            String purchaserCacheKey = buildCacheKey("imagev2:getWhitelistKeyWords", "purchaser", tenantId, purchaserTaxNo, systemOrig, keyWordType.getCode());
            String sellerCacheKey = buildCacheKey("imagev2:getWhitelistKeyWords", "seller", tenantId, sellerTaxNo, systemOrig, keyWordType.getCode());
            String tenantCacheKey = buildCacheKey("imagev2:getWhitelistKeyWords", "tenant", tenantId, systemOrig, keyWordType.getCode());


            // Checked from the narrowest key to the broadest, so a company-level entry wins over a
            // purchaser, seller or tenant entry for the same inputs. Each check appends into
            // resultList and the lookup stops at the first hit.
            if (checkAndAddFromCache(resultList, companyCacheKey, "company", tenantId, purchaserTaxNo, sellerTaxNo, systemOrig, keyWordType)) return resultList;
            if (checkAndAddFromCache(resultList, purchaserCacheKey, "purchaser", tenantId, purchaserTaxNo, sellerTaxNo, systemOrig, keyWordType)) return resultList;
            if (checkAndAddFromCache(resultList, sellerCacheKey, "seller", tenantId, purchaserTaxNo, sellerTaxNo, systemOrig, keyWordType)) return resultList;
            if (checkAndAddFromCache(resultList, tenantCacheKey, "tenant", tenantId, purchaserTaxNo, sellerTaxNo, systemOrig, keyWordType)) return resultList;

            TowerWhitelistRuleRequest request = TowerWhitelistRuleRequest.builder()
                    .productLine(1)
                    .purchaserTaxNo(purchaserTaxNo)
                    .sellerTaxNo(sellerTaxNo)
                    .mainGroupCode("systemSource")
                    .mainGroupItem(systemOrig)
                    .build();

            TowerResponse<TowerWhitelistRuleResult> response =
                    towerClient.selectRuleDetail(tenantId, request);

            // A null response is treated as a failure; the catch below logs it and replaces it
            // with an exception carrying the same message.
            if (response == null) {
                throw new ElephantException("获取中台白名单规则配置详细明细失败");
            }
            resultList.addAll(handleResponse(response, keyWordType));
            // The list just filled is the one handed to the cache, which stores it only if it is
            // non-empty.
            setCacheBasedOnConditions(response, resultList, companyCacheKey, purchaserCacheKey, sellerCacheKey, tenantCacheKey);
        } catch (Exception e) {
            log.error(String.format("getWhitelistKeyWords异常,入参tenantId:%s,purchaserTaxNo:%s,sellerTaxNo:%s,systemOrig:%s,keyWordTypeDesc:%s",
                    tenantId,purchaserTaxNo, sellerTaxNo, systemOrig, keyWordType.getDesc()), e);
            throw new ElephantException("获取中台白名单规则配置详细明细失败");
        }

        return resultList;
    }

    /**
     * Code BLACZZ0201 maps to an empty list, and BLACZZ0200 maps to the keywords whose item type
     * equals the requested type's code; any other code throws. A BLACZZ0200 response with no
     * result or no items also gives an empty list.
     */
    private List<String> handleResponse(TowerResponse<TowerWhitelistRuleResult> response, WhitelistKeyWordTypeEnum keyWordType) {
        List<String> resultList = new ArrayList<>();
        if ("BLACZZ0201".equals(response.getCode())) {
            return resultList;
        }

        if ("BLACZZ0200".equals(response.getCode())) {
            TowerWhitelistRuleResult whitelistRuleResult = response.getResult();
            if (whitelistRuleResult != null && !CollectionUtils.isEmpty(whitelistRuleResult.getItemInfos())) {
                List<String> whiteList = whitelistRuleResult.getItemInfos().stream()
                        .filter(item -> keyWordType.getCode().equals(item.getItemKeywordType()))
                        .map(TowerWhitelistRuleResult.WhiteListRuleItem::getItemKeyword)
                        .collect(Collectors.toList());
                resultList.addAll(whiteList);
            }
            return resultList;
        }

        throw new ElephantException("获取中台白名单规则配置详细明细失败");
    }

    /**
     * Joins the prefix, type and tenant id with colons, then the remaining parameters with colons;
     * a null tenant id or parameter appears as the text null.
     */
    private String buildCacheKey(String baseKey, String type, Long tenantId, String... params) {
        return String.format("%s:%s:%s:%s", baseKey, type, tenantId, String.join(":", params));
    }

    private boolean checkAndAddFromCache(List<String> resultList, String cacheKey, String cacheType, Long tenantId, String purchaserTaxNo, String sellerTaxNo, String systemOrig, WhitelistKeyWordTypeEnum keyWordType) {
        // Any non-null value counts as a hit and is cast unchecked to a collection of strings
        // before being appended.
        Object cacheValue = redisUtils.get(cacheKey);
        if (cacheValue != null) {
            resultList.addAll((Collection<? extends String>) cacheValue);
            log.info("getWhitelistKeyWords[缓存{}],入参tenantId:{},purchaserTaxNo:{},sellerTaxNo:{},systemOrig:{},keyWordTypeDesc:{},出参:{}", cacheType, tenantId, purchaserTaxNo, sellerTaxNo, systemOrig, keyWordType.getDesc(), resultList);
            return true;
        }
        return false;
    }

    private void setCacheBasedOnConditions(TowerResponse<TowerWhitelistRuleResult> response, List<String> whiteList, String companyCacheKey, String purchaserCacheKey, String sellerCacheKey, String tenantCacheKey) {
        // An empty list is never cached, so inputs with no matching keywords query the tower
        // service on every call.
        if (CollectionUtils.isEmpty(whiteList)) {
            return;
        }

        if(null != response.getResult() && response.getResult().getMainInfo() != null){
            TowerWhitelistRuleResult.WhiteListRuleMain mainInfo = response.getResult().getMainInfo();
            String resultCacheKey;

            // The rule's own purchaser and seller tax numbers choose the key: both "ALL" selects
            // the tenant key, only the purchaser "ALL" the purchaser key, and only the seller
            // "ALL" the seller key. Two specific numbers select the company key.
            if ("ALL".equals(mainInfo.getPurchaserTaxNo()) && "ALL".equals(mainInfo.getSellerTaxNo())) {
                resultCacheKey = tenantCacheKey;
            } else if ("ALL".equals(mainInfo.getPurchaserTaxNo())) {
                resultCacheKey = purchaserCacheKey;
            } else if ("ALL".equals(mainInfo.getSellerTaxNo())) {
                resultCacheKey = sellerCacheKey;
            } else {
                resultCacheKey = companyCacheKey;
            }
            // 缓存4小时
            redisUtils.set(resultCacheKey, whiteList, 60L * 4L * 60L);
            return;
        }

        // Without main info in the result, the list is stored under the narrowest, company-level
        // key, again for 14400 seconds (60 × 4 × 60).
        redisUtils.set(companyCacheKey, whiteList, 60L * 4L * 60L);
    }


}
