/*
 * Groups the request types of the organization API. Query's fields, with getters and setters
 * generated by Lombok, become the query parameters of OrgApi.page; Save has no fields.
 */
package com.calnelor.api.model;

import lombok.Getter;
import lombok.Setter;

/**
 * 组织请求参数
 */
public interface OrgModel {

    interface Request {

        @Getter
        @Setter
        class Query {
            private Long tenantId;
            private Long userId;
            private Long orgId;
            private String orgCode;
            private String orgType;
            private Long companyId;
            private String taxNum;
            private Integer status;
            private String withExtendParams;
            private Boolean byTenantCode;
        }

        class Save {
        }
    }
}
