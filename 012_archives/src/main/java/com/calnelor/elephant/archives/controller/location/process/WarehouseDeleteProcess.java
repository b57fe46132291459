/*
 * Deletes a warehouse by id and returns the facade's Either<Throwable, String> inside an ok
 * response. A failure therefore arrives as a Left within a response that is otherwise successful.
 * Unlike the create processes, it does no exception mapping, so anything deleteStorage throws
 * rather than returns propagates directly.
 */
package com.calnelor.elephant.archives.controller.location.process;

import com.calnelor.elephant.archives.client.dto.location.WarehouseDeleteRequest;
import com.calnelor.elephant.archives.core.facade.application.location.WarehouseFacade;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import io.vavr.control.Either;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
public class WarehouseDeleteProcess extends AbstractProcess<WarehouseDeleteRequest, Either<Throwable, String>> {

    private final WarehouseFacade warehouseFacade;

    /**
     * No checks, so the request id goes to deleteStorage as received.
     */
    @Override
    protected void check(WarehouseDeleteRequest request) throws ValidationException {

    }

    @Override
    protected CommonResponse<Either<Throwable, String>> process(WarehouseDeleteRequest request) throws RuntimeException {
        // The message is empty. The String on the right side is whatever deleteStorage produced.
        return CommonResponse.ok("", warehouseFacade.deleteStorage(request.getId()));
    }

    public WarehouseDeleteProcess(WarehouseFacade warehouseFacade) {
        this.warehouseFacade = warehouseFacade;
    }
}
