package com.calnelor.elephant.archives.core.facade.dto.location;

import lombok.Data;

/**
 * WarehouseDto
 */
@Data
public class WarehouseDto {
    private String name;
    private Long orgId;
    private String address;
    private String postCode;
    private String remark;
}
