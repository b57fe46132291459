/*
 * Supplies, for the ROOT_REGION key only, the codes of the user's current orgs whose type code is
 * not in the tenant's list from image.auth.tenantOrgTypes. It is the complement of the
 * custom-region filter. When the tenant has no list, or every org's type is in it, all current org
 * codes come back.
 */
package com.calnelor.elephant.image.config;

import com.calnelor.domain.org.OrgDto;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.tenant.provider.extractor.TenantInfoExtractor;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;

/**
 * Description: 子公司提取器
 */
public class RootRegionExtractor implements TenantInfoExtractor {

    public static final String ROOT_REGION_KEY = "ROOT_REGION";

    /**
     * Same map as the custom extractor. An unlisted tenant gets null here and skips straight to
     * the fallback.
     */
    @Value("#{${image.auth.tenantOrgTypes:{}}}")
    private Map<String, List<String>> tenantOrgTypes;

    @Override
    public boolean require(String key) {
        return ROOT_REGION_KEY.equals(key);
    }

    @Override
    public Object extract(IAuthorizedUser user, IEntityField entityField, String fieldKey) {
        List<String> orgTypes = tenantOrgTypes.get(user.getTenantCode());
        Set<OrgDto> orgs = Optional.ofNullable(user.getCurrentOrgs()).orElseGet(Collections::emptySet);
        if (ValidatorUtil.isNotEmpty(orgTypes)) {
            // With types [A] and orgs x (type A) and y (type B) this gives [y]; if both orgs were
            // type A the result is empty and the fallback returns [x, y].
            List<String> authOrgs = orgs.stream().filter(org -> !orgTypes.contains(org.getOrgTypeCode())).map(org -> org.getOrgCode()).collect(Collectors.toList());
            if (ValidatorUtil.isNotEmpty(authOrgs)) {
                return authOrgs;
            }
        }
        // Empty list when the user has no current orgs.
        return orgs.stream().map(org -> org.getOrgCode()).collect(Collectors.toList());
    }
}
