package com.calnelor.elephant.archives.client.dto.location;

/**
 * A location to create, as the core takes it.
 */
public class LocationDto extends com.calnelor.elephant.archives.core.facade.dto.location.LocationDto {
}
