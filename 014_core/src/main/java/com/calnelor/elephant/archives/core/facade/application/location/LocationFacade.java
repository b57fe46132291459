/*
 * Declares the location operations. They create one location or a batch of locations, delete by
 * one id or by many ids with failures returned as an Either left, and update a location by id.
 */
package com.calnelor.elephant.archives.core.facade.application.location;

import com.calnelor.elephant.archives.core.facade.dto.location.LocationDto;
import com.calnelor.elephant.archives.core.facade.dto.location.LocationsDto;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;

public interface LocationFacade {

    void createLocation(LocationDto dto);

    void createLocations(LocationsDto dto);

    Either<Throwable, Tuple2<Integer,String>> deleteLocationById(Long locationId);

    Either<Throwable, Integer> deleteLocationByIds(List<Long> locationId);

    void update(Long locationId, LocationDto dto);

}
