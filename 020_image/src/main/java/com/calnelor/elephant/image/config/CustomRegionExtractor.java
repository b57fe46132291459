/*
 * Supplies, for the CUSTOM_REGION key only, the org codes of the user's current orgs whose type
 * code is listed for the user's tenant in the image.auth.tenantOrgTypes map. extract looks up the
 * tenant's list, keeps the orgs whose type is in it, and falls back to every current org code when
 * the tenant has no list or no org matches.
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
 * Description: 自定义组织提取器
 */
public class CustomRegionExtractor implements TenantInfoExtractor {

    public static final String CUSTOM_REGION_KEY = "CUSTOM_REGION";

    /**
     * Tenant code mapped to org type codes, parsed as a SpEL map literal; it defaults to an empty
     * map, so a tenant missing from it yields null from get.
     */
    @Value("#{${image.auth.tenantOrgTypes:{}}}")
    private Map<String, List<String>> tenantOrgTypes;

    @Override
    public boolean require(String key) {
        return CUSTOM_REGION_KEY.equals(key);
    }

    @Override
    public Object extract(IAuthorizedUser user, IEntityField entityField, String fieldKey) {
        List<String> orgTypes = tenantOrgTypes.get(user.getTenantCode());
        Set<OrgDto> orgs = Optional.ofNullable(user.getCurrentOrgs()).orElseGet(Collections::emptySet);
        if (ValidatorUtil.isNotEmpty(orgTypes)) {
            // With types [A] and orgs x (type A) and y (type B) this gives [x]; with types [C]
            // nothing matches and the fallback below gives [x, y].
            List<String> authOrgs = orgs.stream().filter(org -> orgTypes.contains(org.getOrgTypeCode())).map(org -> org.getOrgCode()).collect(Collectors.toList());
            if (ValidatorUtil.isNotEmpty(authOrgs)) {
                return authOrgs;
            }
        }
        // Also reached when the user has no current orgs, in which case an empty list is returned.
        return orgs.stream().map(org -> org.getOrgCode()).collect(Collectors.toList());
    }
}
