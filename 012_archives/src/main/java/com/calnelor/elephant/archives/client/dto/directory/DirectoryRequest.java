/*
 * Wraps one tenant id as a request scoped to that tenant.
 */
package com.calnelor.elephant.archives.client.dto.directory;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = false)
public class DirectoryRequest extends BaseRequest {
    private long tenantId;

    /**
     * This is the only constructor, so every instance must be built with a tenant id.
     */
    public DirectoryRequest(long tenantId) {
        this.tenantId = tenantId;
    }
}
