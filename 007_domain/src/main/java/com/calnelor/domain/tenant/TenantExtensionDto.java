package com.calnelor.domain.tenant;

import com.calnelor.domain.ExtensionDto;

/**
 * 租户扩展信息
 */
public class TenantExtensionDto extends ExtensionDto {
}
