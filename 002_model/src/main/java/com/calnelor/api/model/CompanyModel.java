/*
 * Groups the request types of the company API. Only Query has fields, and CompanyApi.page sends
 * them as query parameters through @SpringQueryMap.
 */
package com.calnelor.api.model;

import lombok.Getter;
import lombok.Setter;

/**
 * 公司请求参数
 */
public interface CompanyModel {

    interface Request {

        @Getter
        @Setter
        class Query {
            private Long tenantId;
            private String companyCode;
            private String taxNum;
            private Boolean byTenantCode;
        }

        class Save {
        }

        class BindPackages {
        }

        class CompanyName {
        }
    }
}
