/*
 * Lists warehouses matching the request's name and returns the rows as string-keyed maps in an ok
 * response. Unlike LocationGetProcess, it does not branch on the facade result. It unwraps the
 * result with get, so there is no path that builds a failed response.
 */
package com.calnelor.elephant.archives.controller.location.process;

import com.calnelor.elephant.archives.client.dto.location.WarehouseGetRequest;
import com.calnelor.elephant.archives.core.facade.query.WarehouseQueryFacade;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import java.util.List;
import java.util.Map;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
public class WarehouseGetProcess extends AbstractProcess<WarehouseGetRequest, List<Map<String, Object>>> {

    private final WarehouseQueryFacade warehouseQueryFacade;

    /**
     * No checks, so the name goes to listWarehouse as received, including null.
     */
    @Override
    protected void check(WarehouseGetRequest request) throws ValidationException {

    }

    @Override
    protected CommonResponse<List<Map<String, Object>>> process(WarehouseGetRequest request) throws RuntimeException {
        // The facade result is unwrapped with get and placed in an ok response with an empty
        // message. No branch here produces a failed response.
        return CommonResponse.ok("", warehouseQueryFacade.listWarehouse(request.getName()).get());
    }

    public WarehouseGetProcess(WarehouseQueryFacade warehouseQueryFacade) {
        this.warehouseQueryFacade = warehouseQueryFacade;
    }
}
