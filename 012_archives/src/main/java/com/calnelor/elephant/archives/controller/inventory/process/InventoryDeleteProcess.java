/*
 * Deletes inventory process records by type. process passes the whole request to
 * InventoryFacade.deleteProcessByType and, if that call returns without throwing, answers with a
 * success response carrying true and the message 删除成功.
 */
package com.calnelor.elephant.archives.controller.inventory.process;

import com.calnelor.elephant.archives.core.facade.application.inventory.InventoryFacade;
import com.calnelor.elephant.archives.core.facade.dto.inventory.InventoryProcessDeleteRequest;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
public class InventoryDeleteProcess extends AbstractProcess<InventoryProcessDeleteRequest, Boolean> {

    private final InventoryFacade inventoryFacade;

    @Override
    protected void check(InventoryProcessDeleteRequest list) throws ValidationException {
    }

    @Override
    protected CommonResponse<Boolean> process(InventoryProcessDeleteRequest inventoryProcessDeleteRequest) throws RuntimeException {
        inventoryFacade.deleteProcessByType(inventoryProcessDeleteRequest);
        return CommonResponse.ok("删除成功", true);
    }

    public InventoryDeleteProcess(InventoryFacade inventoryFacade) {
        this.inventoryFacade = inventoryFacade;
    }
}
