// Stand-in for the xlog library (com.calnelor.xlog), which is not served.
package com.calnelor.xlog.core.model;

import lombok.Data;

@Data
public class TenantInfo {
    private String tenantId;
    private String tenantCode;
}
