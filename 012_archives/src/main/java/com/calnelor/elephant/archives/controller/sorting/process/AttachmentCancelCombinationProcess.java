/*
 * Cancels attachment combinations for a set of ids: the IdsRequest is validated, then only its id
 * list reaches the attachment sort facade.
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
public class AttachmentCancelCombinationProcess extends AbstractProcess<IdsRequest, Boolean> {

    private final AttachmentSortFacade attachmentSortFacade;

    /**
     * Any rule on the request lives in ValidateUtils.validate; nothing here inspects the id list
     * itself.
     */
    @Override
    protected void check(IdsRequest request) throws ValidationException {
        ValidateUtils.validate(request);
    }

    @Override
    protected CommonResponse<Boolean> process(IdsRequest request) throws RuntimeException {
        // Unlike the add and combine processes, the Boolean from cancelCombination is wrapped as
        // the response payload, so a false result still comes back inside an ok response.
        return CommonResponse.ok(attachmentSortFacade.cancelCombination(request.getIds()));
    }
}
