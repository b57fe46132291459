/*
 * Cancels combinations through the archives sorting facade rather than the attachment sort facade:
 * ids from a validated IdsRequest are passed on, and the facade's Boolean becomes the payload.
 */
package com.calnelor.elephant.archives.controller.sorting.process;

import com.calnelor.elephant.archives.client.dto.IdsRequest;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.application.sorting.ArchivesSortingFacade;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
@RequiredArgsConstructor
public class CancelCombinationProcess extends AbstractProcess<IdsRequest, Boolean> {

    /**
     * The archives sorting facade, injected through the Lombok constructor.
     */
    private final ArchivesSortingFacade archivesSortingFacade;

    @Override
    protected void check(IdsRequest request) throws ValidationException {
        ValidateUtils.validate(request);
    }

    @Override
    protected CommonResponse<Boolean> process(IdsRequest request) throws RuntimeException {
        // Wrapping the returned Boolean means a false from cancelCombination reaches the caller
        // inside an ok response rather than as an error.
        return CommonResponse.ok(archivesSortingFacade.cancelCombination(request.getIds()));
    }
}
