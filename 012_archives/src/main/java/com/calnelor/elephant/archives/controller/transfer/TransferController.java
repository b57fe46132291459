/*
 * Exposes the archive transfer workflow as seven POST endpoints. Each endpoint binds the JSON
 * request body to a DTO and passes it unchanged to its own process bean, then returns that bean's
 * CommonResponse as is. Creating, updating, deleting and finishing a flow all take a
 * TransferFlowDto, while adding volumes, removing volumes and setting the target location each
 * take their own DTO. The controller keeps no state beyond its injected beans and does no
 * validation or mapping itself.
 */
package com.calnelor.elephant.archives.controller.transfer;

import com.calnelor.elephant.archives.client.annotation.ApiV1Archives;
import com.calnelor.elephant.archives.controller.transfer.process.TransferAddOperationProcess;
import com.calnelor.elephant.archives.controller.transfer.process.TransferFinishProcess;
import com.calnelor.elephant.archives.controller.transfer.process.TransferFlowCreateProcess;
import com.calnelor.elephant.archives.controller.transfer.process.TransferFlowDeleteProcess;
import com.calnelor.elephant.archives.controller.transfer.process.TransferFlowUpdateProcess;
import com.calnelor.elephant.archives.controller.transfer.process.TransferRemoveOperationProcess;
import com.calnelor.elephant.archives.controller.transfer.process.TransferSetLocationProcess;
import com.calnelor.elephant.archives.core.facade.application.transfer.TransferFacade;
import com.calnelor.elephant.archives.core.facade.dto.transfer.TransferAddDto;
import com.calnelor.elephant.archives.core.facade.dto.transfer.TransferFlowDto;
import com.calnelor.elephant.archives.core.facade.dto.transfer.TransferRemoveDto;
import com.calnelor.elephant.archives.core.facade.dto.transfer.TransferSetTargetListDto;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

@Api(tags = "转移接口")
@ApiV1Archives
@AllArgsConstructor
public class TransferController {

  private static final Logger log = LoggerFactory.getLogger(TransferController.class);

  private final TransferFacade transferFacade;

  /**
   * There is one process bean per endpoint, and the handler methods below delegate to them one to
   * one.
   */
  private final TransferFlowCreateProcess transferFlowCreateProcess;

  private final TransferFlowUpdateProcess transferFlowUpdateProcess;

  private final TransferFlowDeleteProcess transferFlowDeleteProcess;

  private final TransferAddOperationProcess transferAddOperationProcess;

  private final TransferRemoveOperationProcess transferRemoveOperationProcess;

  private final TransferFinishProcess transferFinishProcess;

  private final TransferSetLocationProcess transferSetLocationProcess;

  @PostMapping("/transfer/flow/create")
  @ApiOperation("创建流程")
  public CommonResponse createFlow(@RequestBody TransferFlowDto transferFlowDto) {
    return transferFlowCreateProcess.execute(transferFlowDto);
  }

  @PostMapping("/transfer/flow/update")
  @ApiOperation("更新流程")
  public CommonResponse updateFlow(@RequestBody TransferFlowDto transferFlowDto) {
    return transferFlowUpdateProcess.execute(transferFlowDto);
  }

  @PostMapping("/transfer/flow/delete")
  @ApiOperation("删除流程")
  public CommonResponse deleteFlow(@RequestBody TransferFlowDto transferFlowDto) {
    return transferFlowDeleteProcess.execute(transferFlowDto);
  }

  /**
   * The add-volume, set-location and remove-volume endpoints each use a DTO type different from
   * the flow endpoints, so their bodies are shaped differently.
   */
  @PostMapping("/transfer/operation/add-volume")
  @ApiOperation("添加分册")
  public CommonResponse addVolume(@RequestBody TransferAddDto transferAddDto) {
    return transferAddOperationProcess.execute(transferAddDto);
  }

  /**
   * The body is a TransferSetTargetListDto, and it goes to the process whole rather than item by
   * item.
   */
  @PostMapping("/transfer/operation/set-location")
  @ApiOperation("设置转移库位")
  public CommonResponse setLocation(@RequestBody TransferSetTargetListDto transferSetTargetListDto) {
    return transferSetLocationProcess.execute(transferSetTargetListDto);
  }

  @PostMapping("/transfer/operation/remove-volume")
  @ApiOperation("移除分册")
  public CommonResponse removeVolume(@RequestBody TransferRemoveDto transferRemoveDto) {
    return transferRemoveOperationProcess.execute(transferRemoveDto);
  }

  /**
   * Finishing reuses TransferFlowDto, but its process reads only the workflow number from it.
   */
  @PostMapping("/transfer/operation/finish")
  @ApiOperation("结束转移")
  public CommonResponse operationFinish(@RequestBody TransferFlowDto transferFlowDto) {
    return transferFinishProcess.execute(transferFlowDto);
  }

}
