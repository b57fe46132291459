/*
 * Re-queues a single attachment image for recognition. The image is looked up in the user's tenant
 * and must be an attachment that requires OCR. Its first ticket must be a ticketAttachment. That
 * ticket is then deleted and the image is reset to unrecognised within one transactional call. The
 * response reports success only when both the delete and the image update report success.
 */
package com.calnelor.elephant.wilmar.image.controller.image.process;

import com.calnelor.elephant.basecommon.enums.image.ImageCategoryEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.RecStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.RequireOcrFlagEnum;
import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.TicketEntity;
import com.calnelor.elephant.wilmar.image.core.util.EntityServiceWrapper;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReRecImageProcess extends AbstractKeyProcess<Long, BaseRequest, Boolean>{

    @Autowired
    private ImageService imageService;
    @Autowired
    private TicketService ticketService;
    @Autowired
    private EntityServiceWrapper entityService;

    @Override
    protected CommonResponse<Boolean> process(Long imageId, BaseRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        ImageEntity image = imageService.selectOne(authorizedUser.getTenantId(), imageId);
        checkEmpty(image, "影像不存在");
        if (!ImageTypeEnum.ATTACHMENT.getCode().equals(image.getImageType())) {
            throw new ValidationException("只有附件可以重新识别");
        }
        if (!RequireOcrFlagEnum.NEED.getCode().equals(image.getRequireOcrFlag())) {
            throw new ValidationException("当前影像不可识别");
        }
        // The ticket lookup takes only the image id, and only the first ticket returned is checked
        // and deleted.
        List<TicketEntity> tickets = ticketService.selectBaseTicketByImageID(imageId);
        checkEmpty(tickets, "未查询到单证");
        TicketEntity ticket = tickets.get(0);
        checkEmpty(ticket, "单证不存在");
        if (!"ticketAttachment".equals(ticket.getTicketCode())) {
            throw new ValidationException("只有附件可以重新识别");
        }
        // getOrElse(false) turns an absent transactional result into failure. A delete count of
        // zero returns false before the image is touched.
        boolean isSuccess = entityService.<Boolean>transactionalExecute(() -> {
            boolean result = ticketService.deleteBaseTicketByID(ticket.getId()) > 0;
            if (!result) {
                return false;
            }
            // Only the id and the fields set below are populated on this entity, which is passed
            // to the selective update.
            ImageEntity update = new ImageEntity();
            update.setId(image.getId());
            update.setImageCategory(ImageCategoryEnum.BIG_TICKET.getCode());
            // 置为未识别
            update.setRecStatus(RecStatusEnum.NOT_REC.getCode());
            // 存在部分影像任务标记为空，set为初始0
            if (image.getTaskSign() == null) {
                // A null task sign is set to 0 only when it is null; an existing value is not
                // included in the update.
                update.setTaskSign(0);
            }
            return imageService.updateImageSelective(update);
        }).getOrElse(false);

        if (isSuccess) {
            return CommonResponse.ok("重新识别成功");
        } else {
            return CommonResponse.failed("重新识别失败");
        }
    }
}
