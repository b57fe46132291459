// Stand-in for the tenant-security core library (not served): only what the folders call.
package com.calnelor.tenant.security.core.domain;

import java.io.Serializable;

public interface ICompany extends Serializable {
    Long getCompanyId();

    String getCompanyName();

    String getTaxNum();
}
