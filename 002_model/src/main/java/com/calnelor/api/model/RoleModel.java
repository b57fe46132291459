/*
 * Groups the role request types. Query carries only the byTenantCode flag, and the create, save,
 * update and binding classes have no fields.
 */
package com.calnelor.api.model;

import lombok.Getter;
import lombok.Setter;

/**
 * 角色请求参数
 */
public interface RoleModel {

    interface Request {

        @Getter
        @Setter
        class Query {
            private Boolean byTenantCode;
        }

        class Create {
        }

        class Save {
        }

        class Update {
        }

        class BindResourceSet {
        }

        class BindUsers {
        }

        class UnbindUsers {
        }
    }
}
