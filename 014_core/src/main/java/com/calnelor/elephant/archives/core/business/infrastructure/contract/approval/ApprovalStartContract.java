/*
 * Request data for starting an approval: the shared process identifiers, the approvers, and
 * free-form extension values keyed by name.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.contract.approval;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ApprovalStartContract extends BaseApprovalContract{
    private List<ApprovalUser> approvedUsers;
    private Map<String, Object> extendData = Maps.newHashMap();

    /**
     * Writes into the map in place; a repeated key replaces its earlier value.
     */
    public void putExtend(String key, Object value){
        this.extendData.put(key, value);
    }
}
