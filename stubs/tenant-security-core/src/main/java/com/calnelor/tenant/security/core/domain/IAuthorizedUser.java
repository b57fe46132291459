// Stand-in for the tenant-security core library (not served): only what the folders call.
package com.calnelor.tenant.security.core.domain;

import com.calnelor.tenant.security.token.domain.ITokenUser;
import com.calnelor.tenant.security.token.domain.TokenRole;

import java.util.Set;

public interface IAuthorizedUser<O extends Org<O>, R extends TokenRole> extends ITokenUser<R> {
    Set<O> getCurrentOrgs();

    Set<ICompany> getCompanies();

    String getOperaterName();
}
