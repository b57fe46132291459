/*
 * Adds a bill through the bill sort facade: a BillOperateDto is validated, passed as is to
 * addBill, and answered with a fixed message.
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
public class BillAddProcess extends AbstractProcess<BillOperateDto, Boolean> {

    /**
     * Supplied through the Lombok constructor; the remove-from-voucher process sends the same
     * request type to this facade.
     */
    private final BillSortFacade billSortFacade;

    @Override
    protected void check(BillOperateDto request) throws ValidationException {
        ValidateUtils.validate(request);
    }

    @Override
    protected CommonResponse<Boolean> process(BillOperateDto request) throws RuntimeException {
        // Success is reported unless addBill throws; no result from it is inspected.
        billSortFacade.addBill(request);
        return CommonResponse.ok("新增单据成功!");
    }
}
