/*
 * Looks up organizations in the user centre through OrgFeignClient. Each public method only builds
 * a query and passes it to getOrg. getOrg makes the paged call, swallows failures and returns the
 * page contents or an empty list. The single-item lookups then keep the first element, and all
 * results are cached under "uc_org_info".
 */
package com.calnelor.elephant.archives.core.business.infrastructure.adapter;

import com.google.common.base.Stopwatch;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.OrgModel;
import com.calnelor.domain.org.OrgDto;
import com.calnelor.elephant.archives.core.business.infrastructure.UserCenterResponse;
import com.calnelor.elephant.archives.core.business.infrastructure.port.OrgService;
import com.calnelor.elephant.archives.core.business.util.JsonUtils;
import com.calnelor.feign.global.org.OrgFeignClient;
import com.calnelor.tenant.security.core.domain.OrgType;

import io.vavr.control.Try;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class OrgServiceImpl implements OrgService {
    private static final Logger log = LoggerFactory.getLogger(OrgServiceImpl.class);

    private final OrgFeignClient orgFeignClient;

    /**
     * For Optional returns Spring tests the wrapped value, so a lookup that finds nothing is not
     * cached and is retried on the next call.
     */
    @Cacheable(value = "uc_org_info", unless = "#result == null ")
    @Override
    public Optional<OrgDto> getOrgByCompanyId(long companyId) {
        OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setCompanyId(companyId);
        log.info("根据companyId:{} 查询org,start", companyId);
        // Asks for a one-row page and keeps its first element, or returns empty when the call
        // fails or finds nothing.
        return getOrg(query, PageRequest.of(1, 1)).stream().findFirst();
    }

    @Cacheable(value = "uc_org_info", unless = "#result == null ")
    @Override
    public Optional<OrgDto> getOrgByTaxNo(String taxNo) {
        OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setTaxNum(taxNo);
        log.info("taxNo:{} 查询org,start", taxNo);
        return getOrg(query, PageRequest.of(1, 1)).stream().findFirst();
    }

    @Cacheable(value = "uc_org_info", unless = "#result == null ")
    @Override
    public Optional<OrgDto> getOrgById(long id) {
        OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setOrgId(id);
        log.info("根据orgId:{} 查询org,start", id);
        return getOrg(query, PageRequest.of(1, 1)).stream().findFirst();
    }

    /**
     * Shared call path: any exception becomes null, and a null response or a code other than "1"
     * yields an empty list, so callers never receive null or an error from here.
     */
    private List<OrgDto> getOrg(OrgModel.Request.Query query, PageRequest pageRequest) {
        log.info("根据query:{} 查询org,start", JsonUtils.toJsonString(query));

        Stopwatch stopwatch = Stopwatch.createStarted();
        ResponseEntity<Page<OrgDto>> responseEntity =
                Try.of(() -> orgFeignClient.page(query, pageRequest)).getOrNull();
        log.info("查询org end,result:{},{}", JsonUtils.toJsonString(responseEntity), stopwatch.toString());
        boolean success = responseEntity != null && UserCenterResponse.OK.equals(responseEntity.getCode());
        if (success) {
            return responseEntity.getResult().toList();
        }
        return Collections.emptyList();
    }

    /**
     * The list is never null, so every outcome is cached for this tenant and user, including the
     * empty list from a failed call.
     */
    @Cacheable(value = "uc_org_info", unless = "#result == null ")
    @Override
    public List<OrgDto> getOrgs(long tenantId, long userId) {
        OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setTenantId(tenantId);
        query.setUserId(userId);
        log.info("根据tenantId:{} userid:{} 查询org,start", tenantId, userId);
        // A page size of Integer.MAX_VALUE asks for all of the tenant's and user's orgs in one
        // call.
        return getOrg(query, PageRequest.of(1, Integer.MAX_VALUE));
    }

    @Cacheable(value = "uc_org_info", unless = "#result == null ")
    @Override
    public Optional<OrgDto> getOrgByOrgCode(long tenantId, String orgCode) {
        OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setOrgCode(orgCode);
        // The tenant id scopes the code lookup, and the org type below is sent as the text form of
        // OrgType.COMPANY.value().
        query.setTenantId(tenantId);
        //查询公司类型的组织
        query.setOrgType(OrgType.COMPANY.value() + "");
        log.info("根据tenantId:{} orgCode:{} 查询org,start", tenantId, orgCode);
        return getOrg(query, PageRequest.of(1, 1)).stream().findFirst();
    }
}
