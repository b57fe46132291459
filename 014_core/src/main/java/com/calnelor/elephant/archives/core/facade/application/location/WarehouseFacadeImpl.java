/*
 * Spring service for warehouse creation, update and deletion. Creation builds the warehouse
 * through WarehouseFactory from the current authorized user and the DTO, then saves it via
 * WarehouseRepository, and exceptions escape to the caller. Update and delete delegate to
 * StorageManagementService inside a Try, so a thrown exception comes back as an Either left and
 * the service's string result as the right.
 */
package com.calnelor.elephant.archives.core.facade.application.location;

import com.calnelor.elephant.archives.core.business.location.context.domain.Warehouse;
import com.calnelor.elephant.archives.core.business.location.context.factory.WarehouseFactory;
import com.calnelor.elephant.archives.core.business.location.context.repository.WarehouseRepository;
import com.calnelor.elephant.archives.core.business.location.context.service.StorageManagementService;
import com.calnelor.elephant.archives.core.facade.dto.location.WarehouseDto;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import io.vavr.control.Either;
import io.vavr.control.Try;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class WarehouseFacadeImpl implements WarehouseFacade {

    private final StorageManagementService storageManagementService;
    private final WarehouseFactory warehouseFactory;
    private final WarehouseRepository warehouseRepository;

    @Override
    public void createStorage(WarehouseDto storageDto) {
        // Reads the user bound to the current context, and the factory receives it together with
        // the DTO.
        final IAuthorizedUser authorizedUser = UserInfoHolder.get();
        final Warehouse warehouse = warehouseFactory.createWarehouse(authorizedUser, storageDto);
        warehouseRepository.save(warehouse);
    }

    @Override
    public Either<Throwable, String> updateStorage(Long storageId, WarehouseDto storageDto) {
        return Try.of(() -> storageManagementService.updateStorage(storageId, storageDto)).toEither();
    }

    @Override
    public Either<Throwable, String> deleteStorage(Long storageId) {
        return Try.of(() -> storageManagementService.deleteStorage(storageId)).toEither();
    }

}
