/*
 * Deletes one location by id through the location facade. The facade's Either is returned
 * unchanged inside a CommonResponse built with ok. That happens even when the Either holds a
 * Throwable on its left side, so callers must inspect the Either to tell a failed delete from a
 * successful one.
 */
package com.calnelor.elephant.archives.controller.location.process;

import com.calnelor.elephant.archives.client.dto.location.LocationDeleteDto;
import com.calnelor.elephant.archives.core.facade.application.location.LocationFacade;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
public class LocationDeleteProcess extends AbstractProcess<LocationDeleteDto, Either<Throwable, Tuple2<Integer, String>>> {

    private final LocationFacade locationFacade;

    /**
     * No checks, so the id is passed straight to deleteLocationById as received.
     */
    @Override
    protected void check(LocationDeleteDto request) throws ValidationException {

    }

    @Override
    protected CommonResponse<Either<Throwable, Tuple2<Integer, String>>> process(LocationDeleteDto request) throws RuntimeException {
        // The message is empty. The Tuple2 of Integer and String is exactly what the facade
        // produced.
        return CommonResponse.ok("", locationFacade.deleteLocationById(request.getId()));
    }

    public LocationDeleteProcess(LocationFacade locationFacade) {
        this.locationFacade = locationFacade;
    }
}
