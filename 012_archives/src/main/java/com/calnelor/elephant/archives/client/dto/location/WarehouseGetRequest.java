/*
 * Looks up a warehouse by a plain name string that carries no validation.
 */
package com.calnelor.elephant.archives.client.dto.location;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * WarehouseGetRequest
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class WarehouseGetRequest extends BaseRequest {
    private String name;
}
