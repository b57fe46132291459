/*
 * Lists locations matching a warehouse id and cabinet number, and turns the query facade's Either
 * into either a failed or an ok CommonResponse. It is the only location process here whose check
 * does anything: it runs request validation before process is reached. Each row is a string-keyed
 * map, so the shape of the result is set by the query facade.
 */
package com.calnelor.elephant.archives.controller.location.process;

import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.dto.location.LocationGetRequest;
import com.calnelor.elephant.archives.core.facade.query.LocationQueryFacade;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import io.vavr.control.Either;

import java.util.List;
import java.util.Map;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
public class LocationGetProcess extends AbstractProcess<LocationGetRequest, List<Map<String, Object>>> {

    private final LocationQueryFacade locationQueryFacade;

    @Override
    protected void check(LocationGetRequest request) throws ValidationException {
        // Delegates to ValidateUtils, so the rules declared on LocationGetRequest decide which
        // requests are rejected before the query runs.
        ValidateUtils.validate(request);
    }

    @Override
    protected CommonResponse<List<Map<String, Object>>> process(LocationGetRequest request) throws RuntimeException {
        Either<Throwable, List<Map<String, Object>>> either = locationQueryFacade.listLocation(request.getWarehouseId(), request.getCabinetNo());
        // A Left becomes failed carrying only the Throwable's message, so its type and stack are
        // not returned. A Right becomes ok with an empty message and the list. For example, a Left
        // holding an exception with message "x" yields failed("x").
        return either.isLeft() ? CommonResponse.failed(either.getLeft().getMessage()) : CommonResponse.ok("", either.get());
    }

    public LocationGetProcess(LocationQueryFacade locationQueryFacade) {
        this.locationQueryFacade = locationQueryFacade;
    }
}
