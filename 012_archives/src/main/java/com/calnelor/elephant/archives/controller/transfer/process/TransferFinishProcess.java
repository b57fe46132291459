/*
 * Ends a transfer by taking only the workflow number from the TransferFlowDto and passing it to
 * the facade. A success response with true follows once that call returns.
 */
package com.calnelor.elephant.archives.controller.transfer.process;

import com.calnelor.elephant.archives.core.facade.application.transfer.TransferFacade;
import com.calnelor.elephant.archives.core.facade.dto.transfer.TransferFlowDto;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
public class TransferFinishProcess extends AbstractProcess<TransferFlowDto, Boolean> {

  private final TransferFacade transferFacade;


  @Override
  protected void check(TransferFlowDto request) throws ValidationException {

  }

  @Override
  protected CommonResponse<Boolean> process(TransferFlowDto request) throws RuntimeException {
    // Only getWorkflowNo is read here, and every other field of the DTO is ignored by this step.
    // If the facade throws, the success response below is never built.
    transferFacade.finishTransfer(request.getWorkflowNo());
    return CommonResponse.ok("转移成功", true);
  }

  public TransferFinishProcess(TransferFacade transferFacade) {
    this.transferFacade = transferFacade;
  }

}
