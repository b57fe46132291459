package com.calnelor.elephant.archives.core.facade.dto.sort;

import lombok.Data;

/**
 * UpdateManualResourceDto
 */
@Data
public class UpdateManualResourceDto {
    private Long resourceTypeId;
    private Long id;
    private String resourceName;
    private String resourceNo;
    private String remark;
    private Long voucherId;
}
