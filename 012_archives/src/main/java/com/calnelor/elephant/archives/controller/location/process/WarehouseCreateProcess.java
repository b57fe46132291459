/*
 * Creates a warehouse from a StorageDto: the warehouse mapper converts it and the warehouse facade
 * stores it. An already existing warehouse is translated to WAREHOUSE_NAME_HAS_EXIST, and an
 * authorization failure to AUTHORIZATION_ERROR. Anything else thrown propagates as is. On success
 * the caller gets only a fixed message.
 */
package com.calnelor.elephant.archives.controller.location.process;

import com.calnelor.elephant.archives.client.dto.location.StorageDto;
import com.calnelor.elephant.archives.core.business.exception.AuthorizationException;
import com.calnelor.elephant.archives.core.business.exception.warehouse.WarehouseHasExistException;
import com.calnelor.elephant.archives.core.business.foundation.exception.ApplicationException;
import com.calnelor.elephant.archives.core.facade.application.location.WarehouseFacade;
import com.calnelor.elephant.archives.errorcode.ApiErrorCode;
import com.calnelor.elephant.archives.mapper.WarehouseMapper;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
public class WarehouseCreateProcess extends AbstractProcess<StorageDto, String> {

    private final WarehouseFacade warehouseFacade;
    private final WarehouseMapper warehouseMapper;

    /**
     * check is empty, so the DTO is passed to the mapper as received.
     */
    @Override
    protected void check(StorageDto request) throws ValidationException {
    }

    @Override
    protected CommonResponse<String> process(StorageDto request) throws RuntimeException {
        // The mapper runs inside the try too, so an exception it throws meets these catches, but
        // only the two listed types are converted.
        try {
            warehouseFacade.createStorage(warehouseMapper.to(request));
        } catch (WarehouseHasExistException w) {
            throw new ApplicationException(ApiErrorCode.WAREHOUSE_NAME_HAS_EXIST);
        } catch (AuthorizationException l) {
            // AuthorizationException can only come from the mapper or facade calls above. This
            // process just maps it to AUTHORIZATION_ERROR.
            throw new ApplicationException(ApiErrorCode.AUTHORIZATION_ERROR);
        }
        // Returns a fixed success message and no data about the new warehouse.
        return CommonResponse.ok("创建档案室成功");
    }

    public WarehouseCreateProcess(WarehouseFacade warehouseFacade, WarehouseMapper warehouseMapper) {
        this.warehouseFacade = warehouseFacade;
        this.warehouseMapper = warehouseMapper;
    }
}
