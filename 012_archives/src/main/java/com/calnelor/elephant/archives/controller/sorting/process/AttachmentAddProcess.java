/*
 * Turns an attachment add request into a call on the attachment sort facade: check validates the
 * AttachmentOperateDto, and process passes it unchanged to add.
 */
package com.calnelor.elephant.archives.controller.sorting.process;

import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.application.sorting.AttachmentSortFacade;
import com.calnelor.elephant.archives.core.facade.dto.sort.AttachmentOperateDto;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
@RequiredArgsConstructor
public class AttachmentAddProcess extends AbstractProcess<AttachmentOperateDto, Boolean> {

    /**
     * Set by the Lombok constructor built from final fields, so Spring supplies it at
     * construction.
     */
    private final AttachmentSortFacade attachmentSortFacade;

    @Override
    protected void check(AttachmentOperateDto request) throws ValidationException {
        ValidateUtils.validate(request);
    }

    @Override
    protected CommonResponse<Boolean> process(AttachmentOperateDto request) throws RuntimeException {
        // No result from add is used; the ok response below is returned whenever add returns
        // without throwing.
        attachmentSortFacade.add(request);
        return CommonResponse.ok("新增成功!");
    }
}
