/*
 * Names one location to delete by id. The Lombok builder sets only id, and equality also compares
 * the BaseRequest fields.
 */
package com.calnelor.elephant.archives.client.dto.location;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * LocationDeleteDto
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class LocationDeleteDto extends BaseRequest {
    private Long id;
}
