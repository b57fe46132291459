/*
 * Runs the bill sort facade's updateBillElectric for a validated BillIdDto and replies with a
 * fixed message.
 */
package com.calnelor.elephant.archives.controller.sorting.process;

import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.application.sorting.BillSortFacade;
import com.calnelor.elephant.archives.core.facade.dto.sort.BillIdDto;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
@RequiredArgsConstructor
public class BillUpdateElectricProcess extends AbstractProcess<BillIdDto, Boolean> {

    /**
     * Set through the Lombok-generated constructor; the only field.
     */
    private final BillSortFacade billSortFacade;

    /**
     * Any constraint on the id inside BillIdDto comes from ValidateUtils.validate, not from this
     * class.
     */
    @Override
    protected void check(BillIdDto request) throws ValidationException {
        ValidateUtils.validate(request);
    }

    @Override
    protected CommonResponse<Boolean> process(BillIdDto request) throws RuntimeException {
        // No value from updateBillElectric is used; the fixed response is sent whenever it returns
        // without throwing.
        billSortFacade.updateBillElectric(request);
        return CommonResponse.ok("移除成功!");
    }
}
