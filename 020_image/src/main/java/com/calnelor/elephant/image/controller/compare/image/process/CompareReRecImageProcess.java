/*
 * Restarts recognition for selected images by deleting their attachment tickets and resetting the
 * recognition status of each affected image. Images are loaded by the requested ids and narrowed
 * to those whose require-OCR flag is set, and then their tickets are fetched; an empty result at
 * either step stops the request with a message. The response reports how many resets succeeded and
 * is a failure when none did.
 */
package com.calnelor.elephant.image.controller.compare.image.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.request.BatchRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.domain.compare.ticket.CompareTicketService;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.RecStatus;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.YesNo;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class CompareReRecImageProcess extends AbstractProcess<BatchRequest, Boolean> {

    private final CompareImageService compareImageService;

    private final CompareTicketService compareTicketService;

    @Override
    protected CommonResponse<Boolean> process(BatchRequest request) throws RuntimeException {
        IAuthorizedUser user = UserInfoHolder.get();
        List<ImageEntity> images = compareImageService.selectImages(user.getTenantId(), request.getIds());
        checkEmpty(images, "影像不存在");
        // 需要识别的影像ID
        List<Long> imageIds = images.stream().filter(image -> YesNo._1.getCode().equals(String.valueOf(image.getRequireOcrFlag()))).map(ImageEntity::getId).collect(Collectors.toList());
        // Only images whose require-OCR flag matches the YesNo._1 code reach this lookup.
        List<TicketEntity> tickets = compareTicketService.selectBaseTicketByImageIds(user.getTenantId(), imageIds);
        checkEmpty(tickets, "勾选影像为无需识别");
        // 删除附件单证并重置影像识别状态, 只统计成功的条数
        long count = tickets.stream().filter(ticket -> EntityMeta.CompareTicketAttachment.code().equals(ticket.getTicketCode())).map(ticket -> {
            // Tickets with any other ticket code are filtered out just above and are neither
            // deleted nor counted.
            boolean res = compareTicketService.deleteBaseTicketByID(ticket.getId()) > 0;
            //如果删除失败, 直接返回
            if (!res) {
                return false;
            }
            //修改影像的识别状态
            JSONObject upd = new JSONObject();
            upd.put(EntityMeta.CompareImage.REC_STATUS.code(), RecStatus._0.getCode());
            // A ticket counts as a success only if the delete and the status update both changed
            // at least one row. The count is per ticket, so an image with two attachment tickets
            // adds two.
            return compareImageService.updateByParam(ticket.getImageId(), upd) > 0;
        }).filter(Boolean.TRUE::equals).count();
        // The remainder is the number of selected ids minus the successes; for example, 5 selected
        // and 2 reset gives 3.
        String msg = String.format("勾选%s条，成功重新发起识别%s条，剩余%s条为无需识别或非附件", request.getIds().size(), count, request.getIds().size() - count);
        if (count > 0) {
            return CommonResponse.ok(msg, true);
        } else {
            return CommonResponse.failed("重新识别失败");
        }
    }
}
