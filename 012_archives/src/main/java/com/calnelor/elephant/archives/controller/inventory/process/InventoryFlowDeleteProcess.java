/*
 * Deletes an inventory workflow. process takes only the id from the InventoryDto, passes it to
 * InventoryFacade.deleteFlowById, then returns true with the message 删除成功.
 */
package com.calnelor.elephant.archives.controller.inventory.process;

import com.calnelor.elephant.archives.core.facade.application.inventory.InventoryFacade;
import com.calnelor.elephant.archives.core.facade.dto.inventory.InventoryDto;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
public class InventoryFlowDeleteProcess extends AbstractProcess<InventoryDto, Boolean> {

    private final InventoryFacade inventoryFacade;

    @Override
    protected void check(InventoryDto flowId) throws ValidationException {

    }

    @Override
    protected CommonResponse<Boolean> process(InventoryDto inventoryDto) throws RuntimeException {
        inventoryFacade.deleteFlowById(inventoryDto.getId());
        return CommonResponse.ok("删除成功", true);
    }

    public InventoryFlowDeleteProcess(InventoryFacade inventoryFacade) {
        this.inventoryFacade = inventoryFacade;
    }
}
