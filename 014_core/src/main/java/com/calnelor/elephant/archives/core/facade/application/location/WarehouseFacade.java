/*
 * Declares warehouse create, update and delete. Update and delete report failure as an Either left
 * and otherwise return a string.
 */
package com.calnelor.elephant.archives.core.facade.application.location;

import com.calnelor.elephant.archives.core.facade.dto.location.WarehouseDto;

import io.vavr.control.Either;

public interface WarehouseFacade {

    void createStorage(WarehouseDto storageDto);

    Either<Throwable, String> updateStorage(Long storageId, WarehouseDto storageDto);

    Either<Throwable, String> deleteStorage(Long storageId);

}
