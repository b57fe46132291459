/*
 * Removes volumes from a transfer by forwarding the TransferRemoveDto to the facade. It returns a
 * success response with true after the call completes without throwing.
 */
package com.calnelor.elephant.archives.controller.transfer.process;

import com.calnelor.elephant.archives.core.facade.application.transfer.TransferFacade;
import com.calnelor.elephant.archives.core.facade.dto.transfer.TransferRemoveDto;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
public class TransferRemoveOperationProcess extends AbstractProcess<TransferRemoveDto, Boolean> {

  private final TransferFacade transferFacade;

  @Override
  protected void check(TransferRemoveDto request) throws ValidationException {

  }

  @Override
  protected CommonResponse<Boolean> process(TransferRemoveDto request) throws RuntimeException {
    // The request is handed over whole, and the facade decides which volumes it names and how they
    // are removed. An exception here skips the success response on the next line.
    transferFacade.removeTransferOperation(request);
    return CommonResponse.ok("移除成功", true);
  }

  /**
   * This constructor supplies the single TransferFacade that process depends on.
   */
  public TransferRemoveOperationProcess(TransferFacade transferFacade) {
    this.transferFacade = transferFacade;
  }
}
