/*
 * Removes a manual resource: a RemoveManualResourceDto is validated, then passed whole to the
 * ElecVoucherSortingFacade's removeManualResource, and a fixed message is returned.
 */
package com.calnelor.elephant.archives.controller.sorting.process;

import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.application.sorting.ElecVoucherSortingFacade;
import com.calnelor.elephant.archives.core.facade.dto.sort.RemoveManualResourceDto;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
@RequiredArgsConstructor
public class ElecVoucherRemoveManualProcess extends AbstractProcess<RemoveManualResourceDto, Boolean> {

    /**
     * Injected through the Lombok constructor; the class holds nothing else.
     */
    private final ElecVoucherSortingFacade elecVoucherSortingFacade;

    /**
     * Validation is left to ValidateUtils alone; this override adds no checks of its own.
     */
    @Override
    protected void check(RemoveManualResourceDto request) throws ValidationException {
        ValidateUtils.validate(request);
    }

    @Override
    protected CommonResponse<Boolean> process(RemoveManualResourceDto request) throws RuntimeException {
        // No result from removeManualResource is read, so the reply carries no detail of what was
        // removed; only an exception marks failure.
        elecVoucherSortingFacade.removeManualResource(request);
        return CommonResponse.ok("删除附件成功!");
    }
}
