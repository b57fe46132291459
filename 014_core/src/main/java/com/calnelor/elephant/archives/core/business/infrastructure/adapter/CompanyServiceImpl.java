/*
 * Looks up companies in the user centre through CompanyFeignClient, and filters the signed-in
 * user's own companies by name. The code and tax-number lookups ask for a one-row page and turn
 * any call failure into null. Only a non-null response with code "1" counts as success, and the
 * first company of the page or an empty Optional is returned. Remote results are cached under
 * "uc_company_info".
 */
package com.calnelor.elephant.archives.core.business.infrastructure.adapter;

import com.google.common.base.Stopwatch;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.CompanyModel;
import com.calnelor.domain.company.CompanyDto;
import com.calnelor.elephant.archives.core.business.infrastructure.UserCenterResponse;
import com.calnelor.elephant.archives.core.business.infrastructure.port.CompanyService;
import com.calnelor.elephant.archives.core.business.util.JsonUtils;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.feign.global.company.CompanyFeignClient;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.core.domain.ICompany;

import io.vavr.control.Try;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class CompanyServiceImpl implements CompanyService {
    private static final Logger log = LoggerFactory.getLogger(CompanyServiceImpl.class);
    /**
     * Row limit that matchCompanyInfo uses when the caller gives no count or a count of zero or
     * less.
     */
    private static final Integer DEFAULT_ROW = 5;

    private final CompanyFeignClient companyFeignClient;

    /**
     * The inner call to getCompanyByCodeOrEmpty is a plain this-call, so it bypasses the Spring
     * proxy and that method's cache; only this method's own result is cached.
     */
    @Override
    @Cacheable(value = "uc_company_info", unless = "#result == null ")
    public CompanyDto getCompanyByCode(long tenantId, String companyCode) {
        Optional<CompanyDto> companyByCodeOrEmpty = getCompanyByCodeOrEmpty(tenantId, companyCode);
        // A missing company goes to ValidateUtils.checkArgument with a message naming the tenant
        // and the code; get() below relies on the Optional being present.
        ValidateUtils.checkArgument(!companyByCodeOrEmpty.isPresent()
                , String.format("根据tenantId: %s,companyCode: %s ,未匹配到公司"
                        , tenantId
                        , companyCode));
        return companyByCodeOrEmpty.get();
    }

    /**
     * For Optional returns Spring evaluates #result on the wrapped value, so an empty result is
     * not cached and the next call queries again.
     */
    @Override
    @Cacheable(value = "uc_company_info", unless = "#result == null ")
    public Optional<CompanyDto> getCompanyByCodeOrEmpty(long tenantId, String companyCode) {
        CompanyModel.Request.Query query = new CompanyModel.Request.Query();
        query.setCompanyCode(companyCode);
        query.setTenantId(tenantId);
        Stopwatch stopwatch = Stopwatch.createStarted();
        log.info("根据tenantId:{},companyCode:{} 查询company,start", tenantId, companyCode);
        // Try.getOrNull turns any exception from the Feign call into null, and the success check
        // below treats that like a failed response.
        ResponseEntity responseEntity =
                Try.of(() -> companyFeignClient.page(query, PageRequest.of(1, 1))).getOrNull();
        log.info("根据companyCode:{} 查询company end,result:{},{}",
                companyCode, JsonUtils.toJsonString(responseEntity), stopwatch.toString());
        // Success needs a response whose code is "1"; "0" or any other code gives an empty
        // Optional.
        boolean success = responseEntity != null && UserCenterResponse.OK.equals(responseEntity.getCode());
        if (success) {
            // The raw result is cast to a page of CompanyDto; findFirst gives empty when the page
            // has no rows.
            Page<CompanyDto> pageResult =
                    (Page<CompanyDto>) responseEntity.getResult();
            return pageResult.get().findFirst();
        }
        return Optional.empty();
    }

    /**
     * Same flow as the code lookup, but keyed by tax number alone with no tenant in the query, and
     * cached per tax number.
     */
    @Override
    @Cacheable(value = "uc_company_info", unless = "#result == null ")
    public Optional<CompanyDto> getCompanyByTaxNo(String taxNo) {
        CompanyModel.Request.Query query = new CompanyModel.Request.Query();
        query.setTaxNum(taxNo);
        Stopwatch stopwatch = Stopwatch.createStarted();
        log.info("根据 TaxNO:{} 查询company,start", taxNo);
        ResponseEntity responseEntity =
                Try.of(() -> companyFeignClient.page(query, PageRequest.of(1, 1))).getOrNull();
        log.info("根据 TaxNO:{} 查询company end,result:{},{}",
                taxNo, JsonUtils.toJsonString(responseEntity), stopwatch.toString());
        boolean success = responseEntity != null && UserCenterResponse.OK.equals(responseEntity.getCode());
        if (success) {
            Page<CompanyDto> pageResult = (Page<CompanyDto>) responseEntity.getResult();
            return pageResult.get().findFirst();
        }
        return Optional.empty();
    }

    @Override
    public List<ICompany> matchCompanyInfo(Integer maxRows, String keyWord) {
        // For example, a null or 0 count gives 5 rows and a count of 12 gives 12 rows.
        int rows = (maxRows == null || maxRows <= 0) ? DEFAULT_ROW : maxRows;
        IAuthorizedUser user = UserInfoHolder.get();
        // Only companies attached to the signed-in user are searched, and no remote call is made.
        Set<ICompany> companies = user.getCompanies();
        if (CollectionUtils.isEmpty(companies)) {
            return ListUtils.EMPTY_LIST;
        }
        // Case-sensitive substring match on the company name, in the set's iteration order; a null
        // keyword makes String.contains throw NullPointerException.
        List<ICompany> matchResult = companies.stream().filter(t -> t.getCompanyName().contains(keyWord)).collect(Collectors.toList());
        // Fewer matches than rows returns them all, otherwise a subList view of the first rows: 8
        // matches with rows 5 give the first 5, and 3 matches give all 3.
        return rows > matchResult.size()
                ? matchResult
                : matchResult.subList(0, rows);
    }
}
