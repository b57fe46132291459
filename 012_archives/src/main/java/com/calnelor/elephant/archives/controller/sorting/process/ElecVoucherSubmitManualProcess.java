/*
 * Submits through the ElecVoucherSortingFacade: a validated IdsRequest, from the same core facade
 * dto package the back process uses, is passed whole to submit.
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
public class ElecVoucherSubmitManualProcess extends AbstractProcess<IdsRequest, Boolean> {

    /**
     * Set by the Lombok-generated constructor from this final field.
     */
    private final ElecVoucherSortingFacade elecVoucherSortingFacade;

    @Override
    protected void check(IdsRequest request) throws ValidationException {
        ValidateUtils.validate(request);
    }

    @Override
    protected CommonResponse<Boolean> process(IdsRequest request) throws RuntimeException {
        // The facade receives the request object itself, not its id list as in the attachment
        // submit process; the fixed reply follows once submit returns.
        elecVoucherSortingFacade.submit(request);
        return CommonResponse.ok("提交成功!");
    }
}
