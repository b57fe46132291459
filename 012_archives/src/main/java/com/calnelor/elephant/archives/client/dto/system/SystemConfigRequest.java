/*
 * Asks for the system configuration of one tenant. The all-arguments constructor takes just that
 * tenant id.
 */
package com.calnelor.elephant.archives.client.dto.system;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * SystemConfigRequest
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class SystemConfigRequest extends BaseRequest {
    private Long tenantId;
}
