/*
 * Implements LocationQueryFacade by passing each call unchanged to StorageLocationService inside a
 * vavr Try. Any exception the service throws comes back as a Left, and a normal result comes back
 * as a Right.
 */
package com.calnelor.elephant.archives.core.facade.query;

import com.calnelor.elephant.archives.core.business.location.context.service.StorageLocationService;
import com.calnelor.elephant.archives.core.facade.dto.location.LocationDto;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.control.Either;
import io.vavr.control.Try;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 仓库相关查询.
 */
@Service
public class LocationQueryFacadeImpl implements LocationQueryFacade {

    /**
     * The only collaborator, set once by the constructor. The class holds no other state.
     */
    private final StorageLocationService storageLocationService;

    @Override
    public Either<Throwable, Map<String, Object>> getLocation(Long locationId) {
        // A null return from the service is not treated as a failure: the Try succeeds, so the
        // caller receives a Right holding null.
        return Try.of(() -> storageLocationService.getLocation(locationId)).toEither();
    }

    @Override
    public Either<Throwable, List<Map<String, Object>>> listLocation(Long warehouseId, String cabinetNo) {
        return Try.of(() -> storageLocationService.listLocation(warehouseId, cabinetNo)).toEither();
    }

    @Override
    public Either<Throwable, Boolean> isExistLocation(LocationDto locationDto, Long tenantId) {
        return Try.of(() -> storageLocationService.isExistLocation(locationDto, tenantId)).toEither();
    }

    @Override
    public Either<Throwable, Boolean> isExistCaption(String cabinetNo, Long warehouseId, String area) {
        return Try.of(() -> storageLocationService.isExistCaption(cabinetNo, warehouseId, area)).toEither();
    }

    @Override
    public Either<Throwable, DataCollection<Map<String, Object>>> queryLocations(ConditionQueryRequest conditionQueryRequest) {
        return Try.of(() -> storageLocationService.queryLocations(conditionQueryRequest)).toEither();
    }

    /**
     * Constructor injection lets the service field stay final.
     */
    public LocationQueryFacadeImpl(StorageLocationService storageLocationService) {
        this.storageLocationService = storageLocationService;
    }
}
