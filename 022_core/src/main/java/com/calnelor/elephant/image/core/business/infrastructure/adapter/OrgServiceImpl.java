/*
 * Looks up organizations through OrgFeignClient, by company id, by tax number or by org code. The
 * first two call the remote service on every request and let its exceptions reach the caller. The
 * org-code lookup caches the found org in Redis as a JSON string for four hours. On failure it
 * returns null for a FeignException and throws a BusinessException for anything else. Replies
 * count as successful only when non-null with code "1".
 */
package com.calnelor.elephant.image.core.business.infrastructure.adapter;

import com.google.common.base.Stopwatch;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.OrgModel;
import com.calnelor.domain.org.OrgDto;
import com.calnelor.elephant.basecommon.help.JsonHelp;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.image.core.business.consts.RedisKey;
import com.calnelor.elephant.image.core.business.infrastructure.feign.UserCenterClient;
import com.calnelor.elephant.image.core.business.infrastructure.port.OrgService;
import com.calnelor.feign.global.org.OrgFeignClient;
import com.calnelor.general.utils.exception.BusinessException;
import com.calnelor.general.utils.json.JsonUtil;

import feign.FeignException;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@AllArgsConstructor
public class OrgServiceImpl implements OrgService {

    private final OrgFeignClient orgFeignClient;

    private final UserCenterClient userCenterClient;

    private final RedisUtils redisUtils;

    @Override
    public Optional<OrgDto> getOrgByCompanyId(long companyId) {
        OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setCompanyId(companyId);
        log.info("根据companyId:{} 查询org,start", companyId);
        Stopwatch stopwatch = Stopwatch.createStarted();
        // One-row page, so only the first org for the company is returned. An empty page gives
        // Optional.empty().
        ResponseEntity<Page<OrgDto>> responseEntity = orgFeignClient.page(query, PageRequest.of(1, 1));
        log.info("根据companyId:{} 查询org end,result:{},{}", companyId, JsonHelp.toString(responseEntity), stopwatch);
        boolean success = null != responseEntity && "1".equals(responseEntity.getCode());
        if (success) {
            return responseEntity.getResult().get().findFirst();
        }
        return Optional.empty();
    }

    @Override
    public List<OrgDto> listOrgByTaxNo(String taxNo) {
        OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setTaxNum(taxNo);
        log.info("根据taxNum:{} 查询org,start", taxNo);
        Stopwatch stopwatch = Stopwatch.createStarted();
        // Page size is 10, so a tax number with more orgs returns at most ten of them and no
        // further pages are fetched.
        ResponseEntity<Page<OrgDto>> responseEntity = orgFeignClient.page(query, PageRequest.of(1, 10));
        log.info("根据taxNo:{} 查询org end,result:{},{}", taxNo, JsonHelp.toString(responseEntity), stopwatch);
        boolean success = null != responseEntity && "1".equals(responseEntity.getCode());
        if (success) {
            // The page content is turned into a list. A failed reply gives an empty list rather
            // than null.
            return responseEntity.getResult().get().collect(Collectors.toList());
        }
        return Collections.emptyList();
    }


    @Override
    public OrgDto getOrgInfoByOrgCode(Long tenantId,String orgCode) {
        log.info("getOrgInfoByOrgCode,入参tenantId:{},orgCode:{}",tenantId, orgCode);
        OrgDto orgDto = null;
        // A blank org code returns null before Redis or the remote service is touched.
        if (StringUtils.isBlank(orgCode)) {
            return orgDto;
        }
        // The key combines the key constant, the tenant id and the org code. A null tenantId is
        // formatted as "null", e.g. "…:null:ORG01".
        String cacheKey = String.format("%s:%s:%s", RedisKey.GET_ORG_INFO_BY_ORG_CODE,tenantId, orgCode);
        try {
            // The value is stored as JSON text, so it is read as a string and parsed back into
            // OrgDto. The lookup goes to Redis twice, once for the check and once for the value.
            if (null != redisUtils.get(cacheKey)) {
                orgDto = JsonUtil.parseObject(String.valueOf(redisUtils.get(cacheKey)), OrgDto.class);
                log.info("getOrgInfoByOrgCode,入参tenantId:{},orgCode:{},缓存结果orgDto:{}",tenantId, orgCode, orgDto);
                return orgDto;
            }
            Stopwatch stopwatch = Stopwatch.createStarted();

            OrgModel.Request.Query query = new OrgModel.Request.Query();
            query.setOrgCode(orgCode);
            // The query is restricted to orgs with status 1 and requests the extension parameters
            // named "extensions".
            query.setStatus(1);
            query.setWithExtendParams("extensions");
            ResponseEntity<Page<OrgDto>> responseEntity = orgFeignClient.page(query,PageRequest.of(1,1));
            log.info("getOrgInfoByOrgCode,入参tenantId:{},orgCode:{},查询结束{}",tenantId, orgCode,  stopwatch);
            boolean success = null != responseEntity && "1".equals(responseEntity.getCode())
                    && null != responseEntity.getResult();
            if (success) {
                List<OrgDto> orgDtos = responseEntity.getResult().getContent();
                // When the code matches nothing, null is returned and nothing is cached, so the
                // next call queries again.
                if(CollectionUtils.isNotEmpty(orgDtos)) {
                    orgDto = orgDtos.get(0);
                    // Stored for 4 * 60 * 60 = 14400.
                    redisUtils.set(cacheKey,JsonUtil.toJsonString(orgDto),4 * 60 * 60L);
                }
            }
            return orgDto;
        } catch (FeignException e) {
            log.error("getOrgInfoByOrgCode,入参tenantId:{},orgCode:{},组织不存在:{}", tenantId,orgCode,e.getMessage());
            return null;
        } catch (Exception e) {
            log.error(String.format("getOrgInfoByOrgCode,入参tenantId:%s,orgCode:%s,调用异常:%s", tenantId,orgCode, e.getMessage()), e);
            throw new BusinessException("查询组织信息异常;");
        }
    }
}
