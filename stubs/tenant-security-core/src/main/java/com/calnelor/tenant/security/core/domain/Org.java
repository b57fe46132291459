// Stand-in for the tenant-security core library (not served): only what the folders call.
package com.calnelor.tenant.security.core.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/** An organisation of a tenant; O is the concrete organisation type. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Org<O extends Org<O>> implements Serializable {
    protected Serializable id;
    protected Serializable parentId;
    protected Long tenantId;
    protected Long companyId;
    protected String orgCode;
    protected String orgName;
    protected String taxNum;
    protected String companyName;
    protected String companyCode;
    protected String orgTypeCode;

    public Long getOrgId() {
        return (Long) id;
    }

    public void setOrgId(Long orgId) {
        this.id = orgId;
    }

    public Serializable getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getTaxNum() {
        return taxNum;
    }

    public void setTaxNum(String taxNum) {
        this.taxNum = taxNum;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getCompanyCode() {
        return companyCode;
    }

    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
    }

    public String getOrgTypeCode() {
        return orgTypeCode;
    }

    public void setOrgTypeCode(String orgTypeCode) {
        this.orgTypeCode = orgTypeCode;
    }
}
