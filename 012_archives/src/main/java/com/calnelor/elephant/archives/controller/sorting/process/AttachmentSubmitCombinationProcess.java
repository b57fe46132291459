/*
 * Submits attachment combinations by id: check validates the IdsRequest, and process passes its id
 * list to the attachment sort facade's submit before returning a fixed message.
 */
package com.calnelor.elephant.archives.controller.sorting.process;

import com.calnelor.elephant.archives.client.dto.IdsRequest;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.application.sorting.AttachmentSortFacade;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
@RequiredArgsConstructor
public class AttachmentSubmitCombinationProcess extends AbstractProcess<IdsRequest, Boolean> {

    private final AttachmentSortFacade attachmentSortFacade;

    /**
     * Validation is delegated entirely to ValidateUtils; this method adds no checks of its own.
     */
    @Override
    protected void check(IdsRequest request) throws ValidationException {
        ValidateUtils.validate(request);
    }

    @Override
    protected CommonResponse<Boolean> process(IdsRequest request) throws RuntimeException {
        // Any value submit returns is not used, and the reply does not depend on how many ids were
        // submitted.
        attachmentSortFacade.submit(request.getIds());
        return CommonResponse.ok("提交成功!");
    }
}
