package com.calnelor.domain.org;

import com.calnelor.domain.ExtensionDto;

/**
 * 组织扩展信息
 */
public class OrgExtensionDto extends ExtensionDto {
}
