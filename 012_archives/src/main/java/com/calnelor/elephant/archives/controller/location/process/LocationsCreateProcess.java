/*
 * Creates locations from a LocationsDto: the warehouse mapper converts the DTO and passes it to
 * createLocations in a single call. The same two business exceptions map to the same API error
 * codes as in LocationCreateProcess. A missing warehouse or an existing location therefore reaches
 * clients with identical codes through both create paths. Both collaborators are injected through
 * the constructor.
 */
package com.calnelor.elephant.archives.controller.location.process;

import com.calnelor.elephant.archives.client.dto.location.LocationsDto;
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
public class LocationsCreateProcess extends AbstractProcess<LocationsDto, String> {

    private final LocationFacade storageLocationService;
    private final WarehouseMapper warehouseMapper;

    @Override
    protected void check(LocationsDto request) throws ValidationException {

    }

    @Override
    protected CommonResponse<String> process(LocationsDto locationsDto) throws RuntimeException {
        // One facade call covers the whole DTO. Whether a failure partway leaves earlier locations
        // created depends on createLocations, not on this process.
        try {
            storageLocationService.createLocations(warehouseMapper.to(locationsDto));
        } catch (WarehouseNotFoundException w) {
            // A missing warehouse maps to WAREHOUSE_NOT_EXIST and an existing location to
            // WAREHOUSE_ADD_LOCATION. No other exception type is caught.
            throw new ApplicationException(ApiErrorCode.WAREHOUSE_NOT_EXIST);
        } catch (LocationHasExistException l) {
            throw new ApplicationException(ApiErrorCode.WAREHOUSE_ADD_LOCATION);
        }
        // Returns the same fixed success message as the single create, with no created data.
        return CommonResponse.ok("创建成功");
    }

    public LocationsCreateProcess(LocationFacade storageLocationService, WarehouseMapper warehouseMapper) {
        this.storageLocationService = storageLocationService;
        this.warehouseMapper = warehouseMapper;
    }
}
