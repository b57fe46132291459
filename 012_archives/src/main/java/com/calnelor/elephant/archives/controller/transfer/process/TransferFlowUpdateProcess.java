/*
 * Updates a transfer flow by forwarding the full TransferFlowDto to the facade. It answers with a
 * success response carrying true after the facade returns normally.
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
public class TransferFlowUpdateProcess extends AbstractProcess<TransferFlowDto, Boolean> {

  private final TransferFacade transferFacade;

  @Override
  protected void check(TransferFlowDto request) throws ValidationException {
    
  }

  @Override
  protected CommonResponse<Boolean> process(TransferFlowDto request) throws RuntimeException {
    // The DTO is passed as received, and any lookup of the existing flow happens inside the
    // facade. If the facade throws, the method exits before building the response.
    transferFacade.updateTransferFlow(request);
    return CommonResponse.ok("更新成功", true);
  }

  /**
   * This constructor is the only way the facade is set, and it is kept in a final field.
   */
  public TransferFlowUpdateProcess(TransferFacade transferFacade) {
    this.transferFacade = transferFacade;
  }
}
