/*
 * Holds the query that filters virtual-to-structural organization links by tenant id and virtual
 * organization id; Relate has no fields.
 */
package com.calnelor.api.model;

import lombok.Getter;
import lombok.Setter;

/**
 * 业务组织关联行政组织请求参数
 */
public interface OrgVirtualOrgStructRelModel {

    interface Request {

        @Getter
        @Setter
        class Query {
            private Long tenantId;
            private Long orgVirtualId;
        }

        class Relate {
        }
    }
}
