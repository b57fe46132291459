/*
 * Removes attachments described by an AttachmentOperateDto, the same request type the add process
 * takes: the DTO is validated, then given unchanged to the attachment sort facade's remove.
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
public class AttachmentRemoveProcess extends AbstractProcess<AttachmentOperateDto, Boolean> {

    /**
     * Filled by the Lombok-generated constructor; the class holds no other state between calls.
     */
    private final AttachmentSortFacade attachmentSortFacade;

    @Override
    protected void check(AttachmentOperateDto request) throws ValidationException {
        ValidateUtils.validate(request);
    }

    @Override
    protected CommonResponse<Boolean> process(AttachmentOperateDto request) throws RuntimeException {
        attachmentSortFacade.remove(request);
        // The response carries a fixed message string, not an outcome from remove.
        return CommonResponse.ok("新增成功!");
    }
}
