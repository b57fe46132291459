/*
 * Sends attachment images back for recognition by deleting their base ticket and resetting their
 * recognition status. The requested images are loaded within the tenant, only those flagged as
 * needing OCR are kept, and their base tickets are fetched. Each ticket with the attachment code
 * is deleted and, if a row was removed, its image's REC_STATUS is set to the _0 code. The number
 * of images where both steps succeed decides between the ok and failed responses.
 */
package com.calnelor.elephant.image.controller.image.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.image.RequireOcrFlagEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.request.BatchRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.repository.model.BaseEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.imagesaas.dict.RecStatus;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * @description: 正票关联的附件重新发起识别
 */
@Service
public class ReRecImageProcess extends AbstractProcess<BatchRequest, Boolean> {

    private final static Logger log = LoggerFactory.getLogger(ReRecImageProcess.class);

    private final ImageService imageService;
    private final TicketService ticketService;


    @Override
    protected CommonResponse<Boolean> process(BatchRequest request) throws RuntimeException {

        IAuthorizedUser user = UserInfoHolder.get();

        List<ImageEntity> images = imageService.selectImages(user.getTenantId(), request.getIds());
        this.checkEmpty(images, "影像不存在");
        // Images not flagged NEED are dropped here; if none remain, no tickets are found and the
        // next check fails.
        List<Long> imageIds = images.stream().filter(image -> RequireOcrFlagEnum.NEED.getCode().equals(image.getRequireOcrFlag())).map(BaseEntity::getId).collect(Collectors.toList());
        List<TicketEntity> tickets = ticketService.selectBaseTicketByImageIds(user.getTenantId(), imageIds);
        this.checkEmpty(tickets, "勾选影像为无需识别");
        // The stream is lazy, so deletes and updates run only when count() consumes it; tickets
        // with any other code are skipped untouched.
        long count = tickets.stream().filter(ticket -> EntityMeta.TicketAttachment.code().equals(ticket.getTicketCode())).map(ticket -> {
            // The image update is tried only if the delete removed at least one row, and an image
            // counts only if its update also changed at least one row.
            boolean result = ticketService.deleteBaseTicketByID(ticket.getId()) > 0;
            if (result) {
                JSONObject update = new JSONObject();
                update.put(EntityMeta.Image.REC_STATUS.code(), RecStatus._0.getCode());
                return imageService.updateByParam(ticket.getImageId(), update) > 0;
            }
            return false;
        }).filter(success -> success).count();
        // For example, 5 selected IDs with 2 reset give "5, 2, 3"; the remainder groups images
        // that were not found, need no OCR or are not attachments.
        String message = String.format("勾选%s条，成功重新发起识别%s条，剩余%s条为无需识别或非附件", request.getIds().size(), count, request.getIds().size() - count);
        // Any single success gives ok with true; zero successes give a failed response.
        if (count > 0) {
            return CommonResponse.ok(message, true);
        }
        return CommonResponse.failed("重新识别失败");
    }

    public ReRecImageProcess(ImageService imageService, TicketService ticketService) {
        this.imageService = imageService;
        this.ticketService = ticketService;
    }
}
