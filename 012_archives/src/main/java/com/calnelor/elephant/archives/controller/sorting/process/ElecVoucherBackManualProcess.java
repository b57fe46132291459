/*
 * Runs the ElecVoucherSortingFacade's back operation for a validated IdsRequest and replies with a
 * fixed message. This IdsRequest comes from the core facade dto package, not the client dto
 * package used by the attachment and combination processes, so the two are separate types.
 */
package com.calnelor.elephant.archives.controller.sorting.process;

import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.application.sorting.ElecVoucherSortingFacade;
import com.calnelor.elephant.archives.core.facade.dto.IdsRequest;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
@RequiredArgsConstructor
public class ElecVoucherBackManualProcess extends AbstractProcess<IdsRequest, Boolean> {

    private final ElecVoucherSortingFacade elecVoucherSortingFacade;

    @Override
    protected void check(IdsRequest request) throws ValidationException {
        ValidateUtils.validate(request);
    }

    @Override
    protected CommonResponse<Boolean> process(IdsRequest request) throws RuntimeException {
        // The whole request is forwarded rather than only getIds, since the facade method takes
        // the request object itself.
        elecVoucherSortingFacade.back(request);
        return CommonResponse.ok("拒收成功!");
    }
}
