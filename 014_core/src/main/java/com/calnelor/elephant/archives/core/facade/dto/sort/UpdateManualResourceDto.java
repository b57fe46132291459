package com.calnelor.elephant.archives.core.facade.dto.sort;

import lombok.Data;

/**
 * UpdateManualResourceDto
 */
@Data
public class UpdateManualResourceDto {
}
