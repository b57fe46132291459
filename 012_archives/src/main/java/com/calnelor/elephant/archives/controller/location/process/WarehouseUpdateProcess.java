/*
 * Updates a warehouse. The id is taken from the request, the nested StorageDto is converted by the
 * warehouse mapper, and both go to updateStorage. The facade's Either<Throwable, String> is
 * returned inside an ok response without inspection, so the outcome must be read from the Either
 * rather than from the response status.
 */
package com.calnelor.elephant.archives.controller.location.process;

import com.calnelor.elephant.archives.client.dto.location.WarehouseUpdateDto;
import com.calnelor.elephant.archives.core.facade.application.location.WarehouseFacade;
import com.calnelor.elephant.archives.mapper.WarehouseMapper;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import io.vavr.control.Either;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
public class WarehouseUpdateProcess extends AbstractProcess<WarehouseUpdateDto, Either<Throwable, String>> {

    private final WarehouseFacade warehouseFacade;
    private final WarehouseMapper warehouseMapper;

    /**
     * No checks, so a null id or a null StorageDto reaches the mapper and facade as given.
     */
    @Override
    protected void check(WarehouseUpdateDto request) throws ValidationException {

    }

    @Override
    protected CommonResponse<Either<Throwable, String>> process(WarehouseUpdateDto request) throws RuntimeException {
        // The mapper runs before updateStorage, so a conversion exception stops the request before
        // the facade is called. Neither call is wrapped in a catch.
        return CommonResponse.ok("",warehouseFacade.updateStorage(request.getId(), warehouseMapper.to(request.getStorageDto())));
    }

    public WarehouseUpdateProcess(WarehouseFacade warehouseFacade, WarehouseMapper warehouseMapper) {
        this.warehouseFacade = warehouseFacade;
        this.warehouseMapper = warehouseMapper;
    }

}
