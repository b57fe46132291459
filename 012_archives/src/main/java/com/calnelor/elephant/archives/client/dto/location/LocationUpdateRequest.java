/*
 * Pairs the id of a location with its replacement location data, built through the Lombok builder.
 */
package com.calnelor.elephant.archives.client.dto.location;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class LocationUpdateRequest extends BaseRequest {
    private Long id;
    private LocationDto locationDto;
}
