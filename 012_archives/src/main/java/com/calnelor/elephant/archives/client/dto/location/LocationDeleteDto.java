package com.calnelor.elephant.archives.client.dto.location;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * LocationDeleteDto
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class LocationDeleteDto extends BaseRequest {
    private Long id;
}
