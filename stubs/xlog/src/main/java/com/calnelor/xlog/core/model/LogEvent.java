// Stand-in for the xlog library (com.calnelor.xlog), which is not served.
package com.calnelor.xlog.core.model;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/** One log event: its type, name, tenant and the log points gathered for it. */
@Data
public class LogEvent {
    private String type;
    private String name;
    private TenantInfo tenantInfo;
    private Map<String, Object> logPoints = new LinkedHashMap<>();
}
