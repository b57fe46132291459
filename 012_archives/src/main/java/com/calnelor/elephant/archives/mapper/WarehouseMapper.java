/*
 * Declares conversions from the client-side location and storage DTOs to the facade DTOs. Two
 * LocationDto classes share a simple name, so the client one is written with its full package.
 */
package com.calnelor.elephant.archives.mapper;

import com.calnelor.elephant.archives.client.dto.location.StorageDto;
import com.calnelor.elephant.archives.core.facade.dto.location.LocationDto;
import com.calnelor.elephant.archives.core.facade.dto.location.LocationsDto;
import com.calnelor.elephant.archives.core.facade.dto.location.WarehouseDto;

import org.mapstruct.Mapper;

@Mapper
public interface WarehouseMapper {
    LocationDto to(com.calnelor.elephant.archives.client.dto.location.LocationDto origin);
    LocationsDto to(com.calnelor.elephant.archives.client.dto.location.LocationsDto origin);
    WarehouseDto to(StorageDto origin);
}
