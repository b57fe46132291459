/*
 * Response holder for a full process definition, including its tenant, app, audit fields, roles,
 * external apps, draft content and version data, with Lombok-generated accessors, equality and
 * toString; compareTo gives it a natural order so a collection of definitions sorts into grouped,
 * newest-first listings.
 */
package com.calnelor.ultraman.bpm.support.dto.rsp;

import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode
@ToString
public class ProcessDefinitionRspDto implements Comparable<ProcessDefinitionRspDto> {
    private String id;

    private String processCode;

    private String processCodeName;

    private String processDefName;

    private String processDefId;

    private String processDefKey;

    private String tenantId;

    private String processUpdator;

    private String processCreator;

    private Long createTime;

    private Long updateTime;

    private Long deployTime;

    private Integer processVersion;

    private Integer engineVersion;

    private String appId;

    private String description;

    private String tenantName;

    private Set<String> dynamicRoles;

    private Set<String> externalAppIds;

    private String processBpmnDraft;
    
    private String processBpmnDraftJson;

    private Integer historyVersions;

    /**
     * Orders by process code, then puts the "global" tenant first, then by tenant id,
     * then newer process versions first.
     */
    @Override
    public int compareTo(ProcessDefinitionRspDto o) {
        // Precondition: processCode, tenantId and processVersion must be non-null on both objects,
        // since each is dereferenced directly and a null would throw NullPointerException.
        if (this.getProcessCode().compareTo(o.getProcessCode()) != 0) {
            // Integer.signum folds the raw String difference down to -1 or 1.
            return Integer.signum(this.getProcessCode().compareTo(o.getProcessCode()));
        } else {
            // Example: same code, tenants "global" and "alpha" gives -1 here, so "global" leads
            // even though "alpha" sorts earlier alphabetically.
            if (this.getTenantId().equals("global") && !o.getTenantId().equals("global")) {
                return -1;
            } else if (!this.getTenantId().equals("global") && o.getTenantId().equals("global")) {
                return 1;
            } else {
                if (this.getTenantId().compareTo(o.getTenantId()) != 0) {
                   return Integer.signum(this.getTenantId().compareTo(o.getTenantId()));
                } else {
                    if (this.getProcessVersion().compareTo(o.getProcessVersion()) != 0) {
                        // Operands are swapped so higher versions come first: this=3, o=1
                        // evaluates 1.compareTo(3), giving -1, so version 3 sorts ahead of version
                        // 1.
                        return Integer.signum(o.getProcessVersion().compareTo(this.getProcessVersion()));
                    } else {
                        // Only code, tenant and version take part in ordering; every other field
                        // is ignored here.
                        return 0;
                    }
                }
            }
        }
    }
}
