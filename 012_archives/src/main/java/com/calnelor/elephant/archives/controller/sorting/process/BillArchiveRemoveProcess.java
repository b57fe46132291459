/*
 * Removes a bill archive: the BillArchiveRemoveDto is validated, then the bill sort facade's
 * removeBillArchive decides the outcome, which becomes the response payload.
 */
package com.calnelor.elephant.archives.controller.sorting.process;

import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.application.sorting.BillSortFacade;
import com.calnelor.elephant.archives.core.facade.dto.sort.BillArchiveRemoveDto;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
@RequiredArgsConstructor
public class BillArchiveRemoveProcess extends AbstractProcess<BillArchiveRemoveDto, Boolean> {

    private final BillSortFacade billSortFacade;

    /**
     * Delegates validation of the DTO wholly to ValidateUtils.
     */
    @Override
    protected void check(BillArchiveRemoveDto request) throws ValidationException {
        ValidateUtils.validate(request);
    }

    @Override
    protected CommonResponse<Boolean> process(BillArchiveRemoveDto request) throws RuntimeException {
        // The Boolean returned by removeBillArchive is passed straight through, so the caller sees
        // false when the facade reports false, instead of a fixed message.
        return CommonResponse.ok(billSortFacade.removeBillArchive(request));
    }
}
