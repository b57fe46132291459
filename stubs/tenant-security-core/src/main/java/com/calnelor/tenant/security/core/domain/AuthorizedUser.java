// Stand-in for the tenant-security core library (not served): only what the folders call.
package com.calnelor.tenant.security.core.domain;

import com.calnelor.tenant.security.token.domain.TokenRole;
import com.calnelor.tenant.security.token.domain.TokenUser;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

/** The user of a request, with the organisations and companies it may act for. */
public class AuthorizedUser<O extends Org<O>, R extends TokenRole> extends TokenUser<R> implements IAuthorizedUser<O, R> {
    protected Set<O> currentOrgs;
    protected Set<ICompany> companies;

    @Override
    public Set<O> getCurrentOrgs() {
        return currentOrgs;
    }

    public void setCurrentOrgs(Set<O> currentOrgs) {
        this.currentOrgs = currentOrgs;
    }

    @Override
    @JsonProperty
    public Set<ICompany> getCompanies() {
        return companies;
    }

    /** Not read from JSON: no concrete company type here. */
    @JsonIgnore
    public void setCompanies(Set<ICompany> companies) {
        this.companies = companies;
    }

    /** The name shown as operator: the user's name, else the login user name. */
    @Override
    public String getOperaterName() {
        return userName != null && !userName.isEmpty() ? userName : username;
    }
}
