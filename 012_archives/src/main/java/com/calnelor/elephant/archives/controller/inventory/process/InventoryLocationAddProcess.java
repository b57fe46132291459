/*
 * Adds storage locations (库位) to an inventory process. process forwards the whole
 * InventoryProcessListDto to InventoryFacade.addProcessLocation and returns true with the message
 * 添加成功. The facade and an InventoryMapper are final fields set through the constructor.
 */
package com.calnelor.elephant.archives.controller.inventory.process;

import com.calnelor.elephant.archives.core.business.convert.InventoryMapper;
import com.calnelor.elephant.archives.core.facade.application.inventory.InventoryFacade;
import com.calnelor.elephant.archives.core.facade.dto.inventory.InventoryProcessListDto;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
public class InventoryLocationAddProcess extends AbstractProcess<InventoryProcessListDto, Boolean> {

    private final InventoryFacade inventoryFacade;
    private final InventoryMapper mapper;

    @Override
    protected void check(InventoryProcessListDto list) throws ValidationException {
    }

    @Override
    protected CommonResponse<Boolean> process(InventoryProcessListDto inventoryProcessListDto) throws RuntimeException {
        inventoryFacade.addProcessLocation(inventoryProcessListDto);
        return CommonResponse.ok("添加成功", true);
    }

    public InventoryLocationAddProcess(InventoryFacade inventoryFacade, InventoryMapper mapper) {
        this.inventoryFacade = inventoryFacade;
        this.mapper = mapper;
    }
}
