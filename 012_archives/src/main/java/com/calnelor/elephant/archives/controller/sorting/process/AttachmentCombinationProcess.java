/*
 * Combines attachments identified by an IdsRequest: after validation, process forwards the id list
 * to the attachment sort facade's combination method and replies with a fixed message.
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
public class AttachmentCombinationProcess extends AbstractProcess<IdsRequest, Boolean> {

    /**
     * Only process uses this facade; check relies solely on ValidateUtils.
     */
    private final AttachmentSortFacade attachmentSortFacade;

    @Override
    protected void check(IdsRequest request) throws ValidationException {
        ValidateUtils.validate(request);
    }

    @Override
    protected CommonResponse<Boolean> process(IdsRequest request) throws RuntimeException {
        // Any combination result is discarded; success is reported as soon as the call returns
        // without an exception.
        attachmentSortFacade.combination(request.getIds());
        return CommonResponse.ok("组合成功!");
    }
}
