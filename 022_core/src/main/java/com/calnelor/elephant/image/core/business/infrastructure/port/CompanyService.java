package com.calnelor.elephant.image.core.business.infrastructure.port;

import com.calnelor.domain.company.CompanyDto;
import com.calnelor.tenant.security.core.domain.ICompany;

import java.util.List;
import java.util.Optional;

public interface CompanyService {
    /**
     * Lookups that may find nothing return Optional here rather than null.
     */
    Optional<CompanyDto> getCompanyByCode(long tenantId, String code);

    /**
     * The second parameter is named code but is used as the tax number for the lookup.
     */
    Optional<CompanyDto> getCompanyByTaxNum(long tenantId, String code);

    /**
     * 根据租户ID和公司名称匹配公司信息
     * @param tenantId
     * @param companyName
     * @return
     */
    List<ICompany> matchCompanyInfo(Integer tenantId, String companyName);

    /**
     * 模糊匹配模式的公司名称是否一致
     * @param tenantId
     * @param sourceName
     * @param targetName
     * @return
     */
    boolean matchMultipleCompanyName(Long tenantId, String sourceName, String targetName);

    /**
     * 获取公司信息（使用缓存）
     *
     * @param tenantCode
     * @return
     */
    CompanyDto getCompanyInfo(String tenantCode);
}
