/*
 * Handles a request to create one location. The warehouse mapper converts the request DTO, and the
 * location facade creates the location from the result. Two business exceptions become application
 * errors with API codes, and every other exception propagates. Spring builds it as a service and
 * injects both collaborators through the constructor.
 */
package com.calnelor.elephant.archives.controller.location.process;

import com.calnelor.elephant.archives.client.dto.location.LocationDto;
import com.calnelor.elephant.archives.core.business.exception.warehouse.LocationHasExistException;
import com.calnelor.elephant.archives.core.business.exception.warehouse.WarehouseNotFoundException;
import com.calnelor.elephant.archives.core.business.foundation.exception.ApplicationException;
import com.calnelor.elephant.archives.core.facade.application.location.LocationFacade;
import com.calnelor.elephant.archives.errorcode.ApiErrorCode;
import com.calnelor.elephant.archives.mapper.WarehouseMapper;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
public class LocationCreateProcess extends AbstractProcess<LocationDto, String> {

    private final LocationFacade locationFacade;
    private final WarehouseMapper warehouseMapper;

    /**
     * check is empty, so the DTO reaches process as received.
     */
    @Override
    protected void check(LocationDto request) throws ValidationException {

    }

    @Override
    protected CommonResponse<String> process(LocationDto request) throws RuntimeException {
        // The mapper call runs inside the try as well. Only WarehouseNotFoundException and
        // LocationHasExistException are translated, so any other runtime exception from the mapper
        // or facade passes through unchanged.
        try {
            locationFacade.createLocation(warehouseMapper.to(request));
        } catch (WarehouseNotFoundException w) {
            throw new ApplicationException(ApiErrorCode.WAREHOUSE_NOT_EXIST);
        } catch (LocationHasExistException l) {
            // A location that already exists maps to WAREHOUSE_ADD_LOCATION, a different code from
            // the missing-warehouse case above.
            throw new ApplicationException(ApiErrorCode.WAREHOUSE_ADD_LOCATION);
        }
        // Reached only when createLocation returned without throwing. The payload is a fixed
        // message string, not the created location.
        return CommonResponse.ok("创建成功");
    }

    public LocationCreateProcess(LocationFacade locationFacade, WarehouseMapper warehouseMapper) {
        this.locationFacade = locationFacade;
        this.warehouseMapper = warehouseMapper;
    }
}
