/*
 * Role contract exposing only an id and tenant id; implementations must be Serializable.
 */
package com.calnelor.tenant.security.token.domain;

import java.io.Serializable;

public interface IRole extends Serializable {
    Long getId();

    Long getTenantId();
}
