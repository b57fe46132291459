/*
 * Groups the user request types. Query holds the filters that UserApi.page sends as query
 * parameters: tenant and user by id or code, role by code, a status, and two Boolean flags. The
 * other nested classes, including the four-parameter SaveUserOutput, carry no fields.
 */
package com.calnelor.api.model;

import lombok.Getter;
import lombok.Setter;

/**
 * 用户请求参数
 */
public interface UserModel {

    interface Request {

        @Getter
        @Setter
        class Query {
            private Long tenantId;
            private String tenantCode;
            private Long userId;
            private String userCode;
            private String roleCode;
            private Integer status;
            private Boolean byTenantCode;
            private Boolean byRoleCode;
        }

        class Create {
        }

        class Update {
        }

        class BatchImport {
        }

        class BindRoles {
        }

        class UnbindRoles {
        }

        class BindOrgs {
        }

        class UnbindOrgs {
        }

        class SaveUserOutput<U, O, R, A> {
        }
    }
}
