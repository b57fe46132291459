/*
 * Spring service that delegates to StorageLocationService and persists through
 * WarehouseRepository. Both create paths load the warehouse by the DTO's warehouse id and throw
 * WarehouseNotFoundException when the repository returns null. They then let the service add the
 * location to that loaded warehouse and save the same object, so the save must stay after the
 * service call. Deletes run inside a Try and return failures as Either left values. Update passes
 * straight through, so its exceptions propagate.
 */
package com.calnelor.elephant.archives.core.facade.application.location;

import com.calnelor.elephant.archives.core.business.convert.Converter;
import com.calnelor.elephant.archives.core.business.exception.warehouse.WarehouseNotFoundException;
import com.calnelor.elephant.archives.core.business.location.context.domain.Location;
import com.calnelor.elephant.archives.core.business.location.context.domain.Warehouse;
import com.calnelor.elephant.archives.core.business.location.context.repository.WarehouseRepository;
import com.calnelor.elephant.archives.core.business.location.context.service.StorageLocationService;
import com.calnelor.elephant.archives.core.facade.dto.location.LocationDto;
import com.calnelor.elephant.archives.core.facade.dto.location.LocationsDto;

import io.vavr.Tuple2;
import io.vavr.control.Either;
import io.vavr.control.Try;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class LocationFacadeImpl implements LocationFacade {

    private final StorageLocationService storageLocationService;

    private final WarehouseRepository warehouseRepository;

    private final Converter converter;

    @Override
    public void createLocation(LocationDto locationDto) {
        final Warehouse warehouse = warehouseRepository.getWarehouse(locationDto.getWarehouseId());
        if (Objects.isNull(warehouse)) {
            throw new WarehouseNotFoundException(locationDto.getWarehouseId());
        }
        // The injected converter turns the DTO into a Location. The third argument is false here
        // and true in the batch path below.
        storageLocationService.createLocation(warehouse, converter.to(locationDto), false);
        warehouseRepository.save(warehouse);
    }

    @Override
    public void createLocations(LocationsDto locationsDto) {
        final Warehouse warehouse = warehouseRepository.getWarehouse(locationsDto.getWarehouseId());
        if (Objects.isNull(warehouse)) {
            throw new WarehouseNotFoundException(locationsDto.getWarehouseId());
        }
        // Builds the Location directly from the batch DTO's area, cabinet number, cols, rows and
        // org ids rather than through the converter.
        storageLocationService.createLocation(warehouse, new Location(
            locationsDto.getArea(),
            locationsDto.getCabinetNo(),
            locationsDto.getCols(),
            locationsDto.getRows(),
            locationsDto.getOrgIds()
        ), true);
        warehouseRepository.save(warehouse);
    }

    @Override
    public Either<Throwable, Tuple2<Integer, String>> deleteLocationById(Long locationId) {
        // Any exception from the service becomes a Left. On success the Right carries the
        // service's integer and string pair unchanged.
        return Try.of(() -> storageLocationService.deleteLocationById(locationId)).toEither();
    }

    @Override
    public Either<Throwable, Integer> deleteLocationByIds(List<Long> locationIds) {
        return Try.of(() -> storageLocationService.deleteLocationByIds(locationIds)).toEither();
    }

    @Override
    public void update(Long locaionId, LocationDto locationDto) {
        // Unlike the delete methods, errors here are not wrapped and reach the caller as
        // exceptions.
        storageLocationService.update(locaionId, locationDto);
    }

}
