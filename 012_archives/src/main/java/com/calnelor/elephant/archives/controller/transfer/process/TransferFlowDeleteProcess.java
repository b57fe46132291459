/*
 * Deletes a transfer flow by handing the whole TransferFlowDto to the facade. It returns a success
 * response with true once that call completes without an exception.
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
public class TransferFlowDeleteProcess extends AbstractProcess<TransferFlowDto, Boolean> {

  private final TransferFacade transferFacade;

  @Override
  protected void check(TransferFlowDto request) throws ValidationException {

  }

  @Override
  protected CommonResponse<Boolean> process(TransferFlowDto request) throws RuntimeException {
    // The entire DTO goes to deleteFlowById, and which of its fields identifies the flow is
    // decided inside the facade. A thrown exception means the success response is not returned.
    transferFacade.deleteFlowById(request);
    return CommonResponse.ok("删除成功", true);
  }

  public TransferFlowDeleteProcess(TransferFacade transferFacade) {
    this.transferFacade = transferFacade;
  }
}
