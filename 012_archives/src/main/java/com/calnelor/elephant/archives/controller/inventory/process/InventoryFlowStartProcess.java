/*
 * Starts the inventory calculation for one workflow. process reads the workflow number from the
 * InventoryFlowStartDto, hands it to InventoryFacade.startInventoryCalculation, and returns true
 * with the message 发起成功.
 */
package com.calnelor.elephant.archives.controller.inventory.process;

import com.calnelor.elephant.archives.core.facade.application.inventory.InventoryFacade;
import com.calnelor.elephant.archives.core.facade.dto.inventory.InventoryFlowStartDto;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
public class InventoryFlowStartProcess extends AbstractProcess<InventoryFlowStartDto, Boolean> {

    private final InventoryFacade inventoryFacade;

    @Override
    protected void check(InventoryFlowStartDto inventoryFlowStartDto) throws ValidationException {
    }

    @Override
    protected CommonResponse<Boolean> process(InventoryFlowStartDto inventoryFlowStartDto) throws RuntimeException {
        inventoryFacade.startInventoryCalculation(inventoryFlowStartDto.getWorkflowNo());
        return CommonResponse.ok("发起成功", true);
    }

    public InventoryFlowStartProcess(InventoryFacade inventoryFacade) {
        this.inventoryFacade = inventoryFacade;
    }
}
