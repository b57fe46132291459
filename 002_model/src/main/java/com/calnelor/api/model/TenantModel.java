/*
 * Holds the tenant query whose tenantId and tenantCode TenantApi.page sends as query parameters.
 */
package com.calnelor.api.model;

import lombok.Getter;
import lombok.Setter;

/**
 * 租户请求参数
 */
public interface TenantModel {

    interface Request {

        @Getter
        @Setter
        class Query {
            private Long tenantId;
            private String tenantCode;
        }
    }
}
