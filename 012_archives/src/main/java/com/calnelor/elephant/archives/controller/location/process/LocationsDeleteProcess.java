/*
 * Deletes several locations by their ids in one facade call. The facade's Either<Throwable,
 * Integer> is wrapped in an ok response without being examined. A Left therefore still travels
 * inside a successful response, and the Integer on the right side is passed on exactly as the
 * facade computed it.
 */
package com.calnelor.elephant.archives.controller.location.process;

import com.calnelor.elephant.archives.client.dto.location.LocationsDeleteDto;
import com.calnelor.elephant.archives.core.facade.application.location.LocationFacade;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import io.vavr.control.Either;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
public class LocationsDeleteProcess extends AbstractProcess<LocationsDeleteDto, Either<Throwable, Integer>> {

    private final LocationFacade locationFacade;

    /**
     * No checks, so the id collection goes to deleteLocationByIds as received.
     */
    @Override
    protected void check(LocationsDeleteDto request) throws ValidationException {

    }

    @Override
    protected CommonResponse<Either<Throwable, Integer>> process(LocationsDeleteDto request) throws RuntimeException {
        // The response message is empty, and all outcome detail lives in the Either.
        return CommonResponse.ok("", locationFacade.deleteLocationByIds(request.getIds()));
    }

    public LocationsDeleteProcess(LocationFacade locationFacade) {
        this.locationFacade = locationFacade;
    }
}
