/*
 * Adds a volume (分册) to an inventory process. process passes the InventoryProcessDto to
 * InventoryFacade.addProcessVolume and returns true with the message 添加成功, keeping the facade and
 * an InventoryMapper as constructor-set final fields.
 */
package com.calnelor.elephant.archives.controller.inventory.process;

import com.calnelor.elephant.archives.core.business.convert.InventoryMapper;
import com.calnelor.elephant.archives.core.facade.application.inventory.InventoryFacade;
import com.calnelor.elephant.archives.core.facade.dto.inventory.InventoryProcessDto;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
public class InventoryVolumeAddProcess extends AbstractProcess<InventoryProcessDto, Boolean> {

    private final InventoryFacade inventoryFacade;
    private final InventoryMapper mapper;

    @Override
    protected void check(InventoryProcessDto list) throws ValidationException {
    }

    @Override
    protected CommonResponse<Boolean> process(InventoryProcessDto inventoryProcessDto) throws RuntimeException {
        inventoryFacade.addProcessVolume(inventoryProcessDto);
        return CommonResponse.ok("添加成功", true);
    }

    public InventoryVolumeAddProcess(InventoryFacade inventoryFacade, InventoryMapper mapper) {
        this.inventoryFacade = inventoryFacade;
        this.mapper = mapper;
    }
}
