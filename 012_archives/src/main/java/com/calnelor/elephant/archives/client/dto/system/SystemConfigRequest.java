package com.calnelor.elephant.archives.client.dto.system;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * SystemConfigRequest
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class SystemConfigRequest extends BaseRequest {
    private Long tenantId;
}
