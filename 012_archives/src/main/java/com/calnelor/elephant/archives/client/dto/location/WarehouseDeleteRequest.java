package com.calnelor.elephant.archives.client.dto.location;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * WarehouseDeleteRequest
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class WarehouseDeleteRequest extends BaseRequest {
    private Long id;
}
