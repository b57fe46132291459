/*
 * Response holder for one process summary row; Lombok generates accessors, equals, hashCode and
 * toString over its code, names, tenant, app, draft, version and active-instance count.
 */
package com.calnelor.ultraman.bpm.support.dto.rsp;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode
@ToString
public class OverviewsRspDto {
    private String processCodeName;
    
    private String processCode;
    
    private String processDefName;
    
    private String tenantId;

    private String tenantName;

    private String appId;
    
    private String draftId;
    
    private Integer processVersion;
    
    private Integer activeInstance;
}
