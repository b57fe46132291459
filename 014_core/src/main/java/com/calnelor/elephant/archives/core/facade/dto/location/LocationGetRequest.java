/*
 * Request naming a warehouse and cabinet number for a lookup, with no validation constraints
 * declared.
 */
package com.calnelor.elephant.archives.core.facade.dto.location;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import lombok.Data;

@Data
public class LocationGetRequest extends BaseRequest {

    /**
     * 仓库ID
     */
    private Long warehouseId;

    /**
     * 柜号
     */
    private String cabinetNo;
}
