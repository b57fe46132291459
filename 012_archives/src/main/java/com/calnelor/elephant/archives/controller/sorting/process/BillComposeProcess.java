/*
 * Composes bills from a BillComposeDto: check runs ValidateUtils on it, the whole DTO then goes to
 * the bill sort facade's composeBill, and a fixed message is returned.
 */
package com.calnelor.elephant.archives.controller.sorting.process;

import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.application.sorting.BillSortFacade;
import com.calnelor.elephant.archives.core.facade.dto.sort.BillComposeDto;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
@RequiredArgsConstructor
public class BillComposeProcess extends AbstractProcess<BillComposeDto, Boolean> {

    /**
     * Injected via the Lombok constructor for final fields.
     */
    private final BillSortFacade billSortFacade;

    @Override
    protected void check(BillComposeDto request) throws ValidationException {
        ValidateUtils.validate(request);
    }

    @Override
    protected CommonResponse<Boolean> process(BillComposeDto request) throws RuntimeException {
        // Any result from composeBill is not used; the response is ok once the call returns
        // normally.
        billSortFacade.composeBill(request);
        return CommonResponse.ok("组合单据成功!");
    }
}
