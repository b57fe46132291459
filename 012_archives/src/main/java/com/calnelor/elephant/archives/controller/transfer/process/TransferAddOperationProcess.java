/*
 * Handles the add-volume request by handing the whole TransferAddDto to the transfer facade and
 * answering with a success response carrying true.
 */
package com.calnelor.elephant.archives.controller.transfer.process;

import com.calnelor.elephant.archives.core.facade.application.transfer.TransferFacade;
import com.calnelor.elephant.archives.core.facade.dto.transfer.TransferAddDto;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
public class TransferAddOperationProcess extends AbstractProcess<TransferAddDto, Boolean> {

  private final TransferFacade transferFacade;

  @Override
  protected void check(TransferAddDto request) throws ValidationException {

  }

  @Override
  protected CommonResponse<Boolean> process(TransferAddDto request) throws RuntimeException {
    // Any exception thrown by the facade leaves this method before the next line runs, so the
    // success response is built only after the facade call has returned normally.
    transferFacade.addOperationVolume(request);
    return CommonResponse.ok("添加成功", true);
  }

  /**
   * This is the only constructor, so Spring must supply a TransferFacade to create this service.
   */
  public TransferAddOperationProcess(TransferFacade transferFacade) {
    this.transferFacade = transferFacade;
  }
}
