/*
 * Carries a warehouse's name, owning organization id, address, postcode and remark. Since
 * callSuper is true, equals covers BaseRequest too.
 */
package com.calnelor.elephant.archives.core.facade.dto.location;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * WarehouseDto
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class WarehouseDto extends BaseRequest {
    private String name;
    private Long orgId;
    private String address;
    private String postCode;
    private String remark;
}
