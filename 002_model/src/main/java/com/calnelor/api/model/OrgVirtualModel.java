/*
 * Holds the answer type for virtual organizations: Model carries an id, a name and an integer
 * status.
 */
package com.calnelor.api.model;

import lombok.Getter;
import lombok.Setter;

/**
 * 业务(虚拟)组织返回参数
 */
public interface OrgVirtualModel {

    interface Response {

        @Getter
        @Setter
        class Model {
            private Long orgVirtualId;
            private String orgName;
            private Integer status;
        }
    }
}
