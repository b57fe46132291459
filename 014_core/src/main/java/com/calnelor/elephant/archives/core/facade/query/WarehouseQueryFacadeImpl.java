/*
 * Implements the warehouse queries by running each StorageManagementService call inside Try and
 * converting it to Either. An exception thrown by the service becomes a Left value instead of
 * propagating to the caller.
 */
package com.calnelor.elephant.archives.core.facade.query;

import com.calnelor.elephant.archives.core.business.location.context.service.StorageManagementService;

import io.vavr.control.Either;
import io.vavr.control.Try;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 仓库相关信息处理接口实现.
 *
 */
@Service
public class WarehouseQueryFacadeImpl implements WarehouseQueryFacade {

    private final StorageManagementService storageManagementService;

    @Override
    public Either<Throwable, Map<String, Object>> getWarehouse(Long id) {
        // A null map returned by the service becomes a Right holding null, not a failure.
        return Try.of(() -> storageManagementService.getWarehouse(id)).toEither();
    }

    @Override
    public Either<Throwable, List<Map<String, Object>>> listWarehouse(String houseName) {
        return Try.of(() -> storageManagementService.listWarehouse(houseName)).toEither();
    }

    @Override
    public Either<Throwable, List<Map<String, Object>>> findStorages() {
        // The method reference defers the call until Try runs it, just like the lambdas in the
        // other methods.
        return Try.of(storageManagementService::findStorages).toEither();
    }

    @Override
    public Either<Throwable, Boolean> isWareHouseExist(String houseName) {
        return Try.of(() -> storageManagementService.isWareHouseExist(houseName)).toEither();
    }

    public WarehouseQueryFacadeImpl(final StorageManagementService storageManagementService) {
        this.storageManagementService = storageManagementService;
    }

}
