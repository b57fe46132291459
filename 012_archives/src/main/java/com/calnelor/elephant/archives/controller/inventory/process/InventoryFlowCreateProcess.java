/*
 * Creates an inventory workflow from an InventoryFlowDto by delegating to
 * InventoryFacade.createInventoryFlow, then returns a success response with data true and the
 * message 创建成功. The facade and an InventoryMapper are final fields set through the constructor.
 */
package com.calnelor.elephant.archives.controller.inventory.process;

import com.calnelor.elephant.archives.core.business.convert.InventoryMapper;
import com.calnelor.elephant.archives.core.facade.application.inventory.InventoryFacade;
import com.calnelor.elephant.archives.core.facade.dto.inventory.InventoryFlowDto;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
public class InventoryFlowCreateProcess extends AbstractProcess<InventoryFlowDto, Boolean> {

    private final InventoryFacade inventoryFacade;
    private final InventoryMapper mapper;

    @Override
    protected void check(InventoryFlowDto inventoryFlowDto) throws ValidationException {

    }

    @Override
    protected CommonResponse<Boolean> process(InventoryFlowDto inventoryFlowDto) throws RuntimeException {
        inventoryFacade.createInventoryFlow(inventoryFlowDto);
        return CommonResponse.ok("创建成功", true);
    }

    public InventoryFlowCreateProcess(InventoryFacade inventoryFacade, InventoryMapper mapper) {
        this.inventoryFacade = inventoryFacade;
        this.mapper = mapper;
    }
}
