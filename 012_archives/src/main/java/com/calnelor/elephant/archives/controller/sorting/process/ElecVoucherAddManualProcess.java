/*
 * Adds a manual resource through the ElecVoucherSortingFacade: an AddManualResourceDto is
 * validated by check, then passed unchanged to addManualResource, and a fixed message is returned.
 */
package com.calnelor.elephant.archives.controller.sorting.process;

import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.application.sorting.ElecVoucherSortingFacade;
import com.calnelor.elephant.archives.core.facade.dto.sort.AddManualResourceDto;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
@RequiredArgsConstructor
public class ElecVoucherAddManualProcess extends AbstractProcess<AddManualResourceDto, Boolean> {

    /**
     * Supplied by the Lombok required-args constructor; no other state is kept.
     */
    private final ElecVoucherSortingFacade elecVoucherSortingFacade;

    @Override
    protected void check(AddManualResourceDto request) throws ValidationException {
        ValidateUtils.validate(request);
    }

    @Override
    protected CommonResponse<Boolean> process(AddManualResourceDto request) throws RuntimeException {
        // Nothing returned by addManualResource is inspected, so success here only means the call
        // did not throw.
        elecVoucherSortingFacade.addManualResource(request);
        return CommonResponse.ok("添加手工附件成功!");
    }
}
