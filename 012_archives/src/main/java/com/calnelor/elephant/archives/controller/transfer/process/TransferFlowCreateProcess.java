/*
 * Creates a transfer flow by passing the whole TransferFlowDto to the facade. It replies with a
 * success response carrying true once the facade returns without throwing.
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
public class TransferFlowCreateProcess extends AbstractProcess<TransferFlowDto, Boolean> {
  private final TransferFacade transferFacade;

  @Override
  protected void check(TransferFlowDto request) throws ValidationException {

  }

  @Override
  protected CommonResponse<Boolean> process(TransferFlowDto request) throws RuntimeException {
    // The DTO is handed over unchanged, so any defaults or generated identifiers come from the
    // facade. An exception here skips the success response.
    transferFacade.createTransferFlow(request);
    return CommonResponse.ok("创建成功", true);
  }

  /**
   * This constructor supplies the single TransferFacade dependency that process uses.
   */
  public TransferFlowCreateProcess(TransferFacade transferFacade) {
    this.transferFacade = transferFacade;
  }
}
