/*
 * Deletes images by id and is annotated as the default dispatch target. filter first removes from
 * the request's id list every image whose recognition status is not FINISH_REC, and it builds a
 * message with the counts. process then deletes the remaining ids, together with their tickets,
 * through BillImageTicketService, and returns that message with success or failure.
 */
package com.calnelor.elephant.wilmar.image.controller.image.process.delete;

import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.image.RecStatusEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.model.BatchImageRequest;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 影像删除
 */
@Dispatch(isDefault = true)
@Service
public class DefaultDeleteImageProcess extends AbstractProcess<BatchImageRequest, Boolean> {
    @Autowired
    private ImageService imageService;
    @Autowired
    private BillImageTicketService billImageTicketService;

    @Override
    protected void check(BatchImageRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getIds(), "需要删除的影像ID不能为空");
    }

    /**
     * filter mutates request.getIds() in place, and callers (including the wilmar subclass) rely
     * on the shortened list.
     */
    protected String filter(BatchImageRequest request) {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        List<ImageEntity> images = imageService.selectImages(authorizedUser.getTenantId(), request.getIds());
        // The removal happens as a side effect inside map, and count() makes it run because the
        // filter forces a full traversal. For example, with 5 images found and 2 unfinished, two
        // ids are removed and the message reads 5 checked, 3 deleted, 2 not deletable. The total
        // is the number of images found, not the number of ids requested.
        long count = images.stream()
                .filter(t -> !RecStatusEnum.FINISH_REC.getCode().equals(t.getRecStatus()))
                .map(t -> request.getIds().remove(t.getId()))
                .count();
        if (count > 0) {
            return String.format("共勾选%d条，其中%d条删除成功，%d条未获取识别结果不可删除", images.size(), images.size() - count, count);
        }
        return "删除成功";
    }

    @Override
    protected CommonResponse<Boolean> process(BatchImageRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        String message = filter(request);
        // If every image was unfinished, nothing is deleted and the count message is returned as a
        // failure.
        if (request.getIds().isEmpty()) {
            return CommonResponse.failed(message);
        }
        boolean result = billImageTicketService.deleteImageAndTicketByImageIds(authorizedUser.getTenantId(), request.getIds());
        if (result) {
            return CommonResponse.ok(message, true);
        }
        return CommonResponse.failed(message);
    }
}
