/*
 * Updates one location. The id comes from the request, and the new values come from its nested
 * location DTO, which the warehouse mapper converts before the location facade applies them.
 * Success is reported with a fixed message, and nothing from the facade's result is returned.
 */
package com.calnelor.elephant.archives.controller.location.process;

import com.calnelor.elephant.archives.client.dto.location.LocationUpdateRequest;
import com.calnelor.elephant.archives.core.facade.application.location.LocationFacade;
import com.calnelor.elephant.archives.mapper.WarehouseMapper;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
public class LocationUpdateProcess extends AbstractProcess<LocationUpdateRequest, String> {

    private final LocationFacade locationFacade;
    private final WarehouseMapper converter;

    /**
     * No checks, so a null id or a null nested DTO reaches the mapper and facade as given.
     */
    @Override
    protected void check(LocationUpdateRequest request) throws ValidationException {

    }

    @Override
    protected CommonResponse<String> process(LocationUpdateRequest request) throws RuntimeException {
        // The id and the nested DTO are read separately from the request, and only the DTO goes
        // through the mapper.
        locationFacade.update(request.getId(), converter.to(request.getLocationDto()));
        // Reached only if update did not throw. There is no catch, so any mapper or facade
        // exception propagates out of process.
        return CommonResponse.ok("更新成功");
    }

    public LocationUpdateProcess(LocationFacade locationFacade, WarehouseMapper converter) {
        this.locationFacade = locationFacade;
        this.converter = converter;
    }
}
