/*
 * Removes a bill from a voucher, reusing the BillOperateDto that the bill add process takes: check
 * validates it and process hands it to removeBillFromVoucher.
 */
package com.calnelor.elephant.archives.controller.sorting.process;

import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.application.sorting.BillSortFacade;
import com.calnelor.elephant.archives.core.facade.dto.sort.BillOperateDto;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
@RequiredArgsConstructor
public class BillRemoveFromVoucherProcess extends AbstractProcess<BillOperateDto, Boolean> {

    /**
     * Constructor-injected; the class holds no other state.
     */
    private final BillSortFacade billSortFacade;

    @Override
    protected void check(BillOperateDto request) throws ValidationException {
        ValidateUtils.validate(request);
    }

    @Override
    protected CommonResponse<Boolean> process(BillOperateDto request) throws RuntimeException {
        // The whole DTO is forwarded, so the facade reads whatever fields identify the target; the
        // reply is a fixed message once the call returns.
        billSortFacade.removeBillFromVoucher(request);
        return CommonResponse.ok("移除单据成功!");
    }
}
