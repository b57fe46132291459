/*
 * Rejects paper vouchers: it validates an ArchiveRequest, collects the ids of the archives it
 * lists, and passes them to VoucherService.backPaperVoucher. When the service returns without
 * throwing, it reports success with true.
 */
package com.calnelor.elephant.archives.controller.receive.process;

import com.calnelor.elephant.archives.client.dto.ArchiveDto;
import com.calnelor.elephant.archives.client.dto.management.ArchiveRequest;
import com.calnelor.elephant.archives.core.business.management.context.service.VoucherService;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import java.util.stream.Collectors;

import javax.validation.ValidationException;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 纸质档案回退
 * </p>
 *
 */
@Dispatch(isDefault = true)
@Service
@AllArgsConstructor
public class VoucherPaperBackProcess extends AbstractProcess<ArchiveRequest, Boolean> {

  private final VoucherService voucherService;

  @Override
  protected void check(ArchiveRequest request) throws ValidationException {
    // All validation is left to ValidateUtils; this hook adds no request-specific checks.
    ValidateUtils.validate(request);
  }

  @Override
  protected CommonResponse<Boolean> process(ArchiveRequest request) throws RuntimeException {
    // Only each ArchiveDto's id reaches the service, in list order and with duplicates kept.
    // getArchives() must not be null here, or stream() throws a NullPointerException.
    voucherService.backPaperVoucher(request.getArchives().stream().map(ArchiveDto::getId).collect(Collectors.toList()));
    // The result is always true once backPaperVoucher returns. A failure inside the service shows
    // up as an exception, not as a false value.
    return CommonResponse.ok("拒收成功", true);
  }
}
