/*
 * Returns the attachment and sales-list image records that the image service finds for the given
 * image ids, as the service gives them. This is the same lookup that feeds the attachment lines of
 * the multi-ticket summary.
 */
package com.calnelor.elephant.image.controller.compare.ticket.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.SelectTicketAttachmentRequest;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import java.util.List;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 获取单证下的清单和销货清单: the lists and sales lists attached to the tickets of the given images.
 */
@Service
public class CompareSelectTicketAttachmentProcess extends AbstractProcess<SelectTicketAttachmentRequest, List<ImageEntity>> {

    @Autowired
    private CompareImageService imageService;

    @Override
    protected void check(SelectTicketAttachmentRequest request) throws ValidationException {
        // The base checks run before the image-id list is tested, and a null or empty list is
        // rejected with a ValidationException naming the imageIds field.
        super.check(request);
        if (ValidatorUtil.isEmpty(request.getImageIds())) {
            throw new ValidationException("影像ID集合【imageIds】不能为空");
        }
    }

    @Override
    protected CommonResponse<List<ImageEntity>> process(SelectTicketAttachmentRequest request) throws RuntimeException {
        // The lookup is scoped by the logged-in user's tenant id, and its list is passed straight
        // into the response.
        return CommonResponse.ok("成功", imageService.selectTicketAttachmentAndSalesList(UserInfoHolder.get().getTenantId(), request.getImageIds()));
    }
}
