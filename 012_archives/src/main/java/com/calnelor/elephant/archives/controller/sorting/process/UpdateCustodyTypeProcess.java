/*
 * Changes the custody type of an attachment: the CustodyTypeUpdateDto is validated with
 * ValidateUtils, then handed to BillSortFacade.updateCustodyType, and a fixed success message is
 * returned.
 */
package com.calnelor.elephant.archives.controller.sorting.process;

import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.application.sorting.BillSortFacade;
import com.calnelor.elephant.archives.core.facade.dto.sort.CustodyTypeUpdateDto;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

/**
 * 修改附件保管形式
 */

@Dispatch(isDefault = true)
@Service
public class UpdateCustodyTypeProcess extends AbstractProcess<CustodyTypeUpdateDto, Boolean> {

    /**
     * Unlike the other sorting processes, which use ArchivesSortingFacade or
     * ElecVoucherSortingFacade, this one works through BillSortFacade.
     */
    private final BillSortFacade billSortFacade;

    public UpdateCustodyTypeProcess(BillSortFacade billSortFacade) {
        this.billSortFacade = billSortFacade;
    }

    @Override
    protected void check(CustodyTypeUpdateDto custodyTypeUpdateDto) throws ValidationException {
        ValidateUtils.validate(custodyTypeUpdateDto);
    }

    @Override
    protected CommonResponse<Boolean> process(CustodyTypeUpdateDto custodyTypeUpdateDto) throws RuntimeException {
        billSortFacade.updateCustodyType(custodyTypeUpdateDto);
        // Sent only after updateCustodyType returns normally; the Boolean response type gets no
        // value set here.
        return CommonResponse.ok("修改附件保管形式成功!");
    }
}
