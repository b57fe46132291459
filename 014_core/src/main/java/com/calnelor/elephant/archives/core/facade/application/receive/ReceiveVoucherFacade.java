/*
 * Declares the receipt of a batch of accounting vouchers, answering with an overall response that
 * wraps a list of per-item responses.
 */
package com.calnelor.elephant.archives.core.facade.application.receive;

import com.calnelor.elephant.archives.core.facade.dto.VoucherDto;
import com.calnelor.elephant.archives.core.facade.dto.receive.ReceiveResponse;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import java.util.List;

public interface ReceiveVoucherFacade {

    CommonResponse<List<CommonResponse<ReceiveResponse>>> receiveVouchers(List<VoucherDto> voucherDtos);
}
