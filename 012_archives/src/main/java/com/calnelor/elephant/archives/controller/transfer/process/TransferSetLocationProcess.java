/*
 * Sets the target storage location for a transfer by passing the TransferSetTargetListDto to the
 * facade. It returns a success response with true once the facade call finishes without an
 * exception.
 */
package com.calnelor.elephant.archives.controller.transfer.process;

import com.calnelor.elephant.archives.core.facade.application.transfer.TransferFacade;
import com.calnelor.elephant.archives.core.facade.dto.transfer.TransferSetTargetListDto;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
public class TransferSetLocationProcess extends AbstractProcess<TransferSetTargetListDto, Boolean> {

  private final TransferFacade transferFacade;

  @Override
  protected void check(TransferSetTargetListDto request) throws ValidationException {

  }

  @Override
  protected CommonResponse<Boolean> process(TransferSetTargetListDto request) throws RuntimeException {
    // The list DTO is forwarded whole rather than element by element, so any per-target handling
    // happens inside the facade. A thrown exception prevents the success response.
    transferFacade.setTransferLocation(request);
    return CommonResponse.ok("添加成功", true);
  }

  public TransferSetLocationProcess(TransferFacade transferFacade) {
    this.transferFacade = transferFacade;
  }
}
