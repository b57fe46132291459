/*
 * Carries the ids of the locations to delete, built through the Lombok builder, with no validation
 * constraints.
 */
package com.calnelor.elephant.archives.client.dto.location;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * @description 删除库位dto.
 **/
@Data
@Builder
public class LocationsDeleteDto extends BaseRequest {
    private List<Long> ids;
}
