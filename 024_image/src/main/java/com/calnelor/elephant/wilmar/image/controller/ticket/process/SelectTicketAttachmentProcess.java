/*
 * Answers, for the image ids in the request, the image records the image service finds as ticket
 * attachments and sales lists, each copied into a new ImageDTO. check turns away a request without
 * ids. process takes the tenant from the signed-in user and returns the copies in the order the
 * service lists them.
 */
package com.calnelor.elephant.wilmar.image.controller.ticket.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.ImageDTO;
import com.calnelor.elephant.wilmar.image.client.model.SelectTicketAttachmentRequest;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The lists and sales lists attached to the tickets of the given ticket images.
 */
@Service
public class SelectTicketAttachmentProcess extends AbstractProcess<SelectTicketAttachmentRequest, List<ImageDTO>> {

    @Autowired
    private ImageService imageService;

    @Override
    protected void check(SelectTicketAttachmentRequest request) throws ValidationException {
        super.check(request);
        // A list that ValidatorUtil counts as empty is refused with a ValidationException that
        // names imageIds.
        if (ValidatorUtil.isEmpty(request.getImageIds())) {
            throw new ValidationException("影像ID集合【imageIds】不能为空");
        }
    }

    @Override
    protected CommonResponse<List<ImageDTO>> process(SelectTicketAttachmentRequest request) throws RuntimeException {
        // The tenant comes from the user context, not from the request, so a caller cannot name
        // another tenant.
        Long tenantId = UserInfoHolder.get().getTenantId();
        return CommonResponse.ok("成功", imageService.selectTicketAttachmentAndSalesList(tenantId, request.getImageIds())
                .stream().map(image -> {
                    ImageDTO dto = new ImageDTO();
                    // Only properties whose names and types match are copied; ImageDTO fields with
                    // no counterpart stay unset.
                    BeanUtils.copyProperties(image, dto);
                    return dto;
                }).collect(Collectors.toList()));
    }
}
