package com.calnelor.elephant.archives.client.dto.location;

/**
 * Locations to create in a batch, as the core takes them.
 */
public class LocationsDto extends com.calnelor.elephant.archives.core.facade.dto.location.LocationsDto {
}
