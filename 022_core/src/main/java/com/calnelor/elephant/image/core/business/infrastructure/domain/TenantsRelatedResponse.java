package com.calnelor.elephant.image.core.business.infrastructure.domain;

import com.calnelor.domain.tenant.TenantDto;
import java.util.List;
import lombok.Data;

/** Answer of the tenant service's related-tenants query: code "1" is success. */
@Data
public class TenantsRelatedResponse {
    /**
     * Unlike MeleteResponse, there is no isSuccess helper; success means code equals "1".
     */
    private String code;
    private String message;
    private List<TenantDto> result;
}
