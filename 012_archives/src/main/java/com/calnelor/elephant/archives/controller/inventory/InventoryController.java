/*
 * Exposes the inventory (盘点) web endpoints: two GET queries keyed by a workflow number taken from
 * the URL path, and six POST commands whose JSON bodies are validated and then handed to one
 * dedicated process bean each. The query endpoints call InventoryFacade directly and wrap the
 * returned list in CommonResponse.ok. Each command endpoint returns whatever its process's execute
 * call produces, so the response content for commands is decided by those process classes. All
 * collaborators are final fields set once through the constructor, so the controller keeps no
 * per-request state.
 */
package com.calnelor.elephant.archives.controller.inventory;

import com.calnelor.elephant.archives.client.annotation.ApiV1Archives;
import com.calnelor.elephant.archives.controller.inventory.process.InventoryDeleteProcess;
import com.calnelor.elephant.archives.controller.inventory.process.InventoryFlowCreateProcess;
import com.calnelor.elephant.archives.controller.inventory.process.InventoryFlowDeleteProcess;
import com.calnelor.elephant.archives.controller.inventory.process.InventoryFlowStartProcess;
import com.calnelor.elephant.archives.controller.inventory.process.InventoryLocationAddProcess;
import com.calnelor.elephant.archives.controller.inventory.process.InventoryVolumeAddProcess;
import com.calnelor.elephant.archives.core.facade.application.inventory.InventoryFacade;
import com.calnelor.elephant.archives.core.facade.dto.inventory.InventoryDto;
import com.calnelor.elephant.archives.core.facade.dto.inventory.InventoryFlowDto;
import com.calnelor.elephant.archives.core.facade.dto.inventory.InventoryFlowStartDto;
import com.calnelor.elephant.archives.core.facade.dto.inventory.InventoryProcessDeleteRequest;
import com.calnelor.elephant.archives.core.facade.dto.inventory.InventoryProcessDto;
import com.calnelor.elephant.archives.core.facade.dto.inventory.InventoryProcessListDto;
import com.calnelor.elephant.archives.core.facade.dto.inventory.InventoryProcessResponse;
import com.calnelor.elephant.archives.core.facade.dto.inventory.InventoryResultResponse;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.validation.constraints.NotBlank;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

@Api(tags = "盘点接口")
@ApiV1Archives
public class InventoryController {
    private static final Logger log = LoggerFactory.getLogger(InventoryController.class);
    /**
     * There is one process bean per command endpoint; inventoryFacade is used here only by the two
     * query endpoints.
     */
    private final InventoryFlowCreateProcess inventoryFlowCreateProcess;
    private final InventoryFacade inventoryFacade;
    private final InventoryFlowDeleteProcess inventoryFlowDeleteProcess;
    private final InventoryLocationAddProcess inventoryLocationAddProcess;
    private final InventoryVolumeAddProcess inventoryVolumeAddProcess;
    private final InventoryDeleteProcess inventoryDeleteProcess;
    private final InventoryFlowStartProcess inventoryFlowStartProcess;

    /**
     * The {workflow-no} path segment is bound to workflowNo. The facade's list becomes the data of
     * a success response with message 查询成功. Nothing here catches errors, so an exception from the
     * facade propagates out of the handler instead of producing a response.
     */
    @GetMapping("/inventory/process/queryList/{workflow-no}")
    @ApiOperation(value = "查询盘点过程列表")
    public CommonResponse<List<InventoryProcessResponse>> queryProcessList(@PathVariable("workflow-no") @NotBlank String workflowNo) {
        return CommonResponse.ok("查询成功", inventoryFacade.queryProcessByFlowNo(workflowNo));
    }

    @PostMapping("/inventory/flow/create")
    @ApiOperation(value = "创建盘点流程")
    public CommonResponse createFlow(@RequestBody @Validated InventoryFlowDto inventoryFlowDto) {
        return inventoryFlowCreateProcess.execute(inventoryFlowDto);
    }

    @PostMapping("/inventory/flow/delete")
    @ApiOperation(value = "删除盘点流程")
    public CommonResponse deleteFlow(@RequestBody @Validated(InventoryDto.Single.class) InventoryDto inventoryDto) {
        return inventoryFlowDeleteProcess.execute(inventoryDto);
    }

    @PostMapping("/inventory/process/add-location")
    @ApiOperation(value = "添加库位")
    public CommonResponse addLocation(@RequestBody @Validated InventoryProcessListDto inventoryProcessListDto) {
        return inventoryLocationAddProcess.execute(inventoryProcessListDto);
    }

    @PostMapping("/inventory/process/add-volume")
    @ApiOperation(value = "添加分册")
    public CommonResponse addVolume(@RequestBody @Validated(InventoryProcessDto.AddVolume.class) InventoryProcessDto inventoryProcessDto) {
        return inventoryVolumeAddProcess.execute(inventoryProcessDto);
    }

    @PostMapping("/inventory/process/deleteByType")
    @ApiOperation(value = "根据类型删除过程信息")
    public CommonResponse deleteProcessByType(@RequestBody @Validated InventoryProcessDeleteRequest inventoryProcessDeleteRequest) {
        return inventoryDeleteProcess.execute(inventoryProcessDeleteRequest);
    }

    /**
     * This follows the same pattern as queryProcessList but reads inventory results through
     * queryResultByFlowNo. It returns the facade's list unchanged inside a 查询成功 response.
     */
    @GetMapping("/inventory/result/queryList/{workflow-no}")
    @ApiOperation(value = "查询盘点结果列表")
    public CommonResponse<List<InventoryResultResponse>> queryResultList(@PathVariable("workflow-no") @NotBlank String workflowNo) {
        return CommonResponse.ok("查询成功", inventoryFacade.queryResultByFlowNo(workflowNo));
    }

    @PostMapping("/inventory/flow/start")
    @ApiOperation(value = "开始盘点")
    public CommonResponse startFlow(@RequestBody @Validated InventoryFlowStartDto inventoryFlowStartDto) {
        return inventoryFlowStartProcess.execute(inventoryFlowStartDto);
    }

    /**
     * All seven collaborators are supplied here, and none of them is null-checked, so the caller
     * must pass real instances.
     */
    public InventoryController(InventoryFlowCreateProcess inventoryFlowCreateProcess,
                               InventoryFacade inventoryFacade,
                               InventoryFlowDeleteProcess inventoryFlowDeleteProcess,
                               InventoryLocationAddProcess inventoryLocationAddProcess,
                               InventoryVolumeAddProcess inventoryVolumeAddProcess,
                               InventoryDeleteProcess inventoryDeleteProcess,
                               InventoryFlowStartProcess inventoryFlowStartProcess) {
        this.inventoryFlowCreateProcess = inventoryFlowCreateProcess;
        this.inventoryFacade = inventoryFacade;
        this.inventoryFlowDeleteProcess = inventoryFlowDeleteProcess;
        this.inventoryLocationAddProcess = inventoryLocationAddProcess;
        this.inventoryVolumeAddProcess = inventoryVolumeAddProcess;
        this.inventoryDeleteProcess = inventoryDeleteProcess;
        this.inventoryFlowStartProcess = inventoryFlowStartProcess;
    }
}
