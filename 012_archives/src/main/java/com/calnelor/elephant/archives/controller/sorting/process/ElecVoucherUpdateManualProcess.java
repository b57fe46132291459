/*
 * Handles a request to change the manual attachment of an electronic voucher: check validates the
 * UpdateManualResourceDto through ValidateUtils, and process hands the whole DTO to
 * ElecVoucherSortingFacade.updateManualResource, then answers with a fixed success message.
 */
package com.calnelor.elephant.archives.controller.sorting.process;

import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.application.sorting.ElecVoucherSortingFacade;
import com.calnelor.elephant.archives.core.facade.dto.sort.UpdateManualResourceDto;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

/**
 * 电子凭证修改附件
 */

@Dispatch(isDefault = true)
@Service
public class ElecVoucherUpdateManualProcess extends AbstractProcess<UpdateManualResourceDto, Boolean> {

    /**
     * Facade that does the actual update; it is injected once through the constructor and never
     * reassigned.
     */
    private final ElecVoucherSortingFacade elecVoucherSortingFacade;

    public ElecVoucherUpdateManualProcess(ElecVoucherSortingFacade elecVoucherSortingFacade) {
        this.elecVoucherSortingFacade = elecVoucherSortingFacade;
    }

    @Override
    protected void check(UpdateManualResourceDto resourceDto) throws ValidationException {
        ValidateUtils.validate(resourceDto);
    }

    @Override
    protected CommonResponse<Boolean> process(UpdateManualResourceDto resourceDto) throws RuntimeException {
        elecVoucherSortingFacade.updateManualResource(resourceDto);
        // This line is reached only when updateManualResource returns without throwing; an
        // exception from it propagates instead of a success response.
        return CommonResponse.ok("修改手工附件成功!");
    }

}
