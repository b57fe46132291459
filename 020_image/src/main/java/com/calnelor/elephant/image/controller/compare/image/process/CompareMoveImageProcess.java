/*
 * Moves a recognised compare image to a new file order within its bill. The check step requires a
 * bill code and an order, and it refuses order 1. Processing loads the image for the user's tenant
 * and rejects covers, images of another bill and images whose recognition has not finished. It
 * then calls moveImage and resets the bill's level through the ticket service.
 */
package com.calnelor.elephant.image.controller.compare.image.process;

import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.MoveImageRequest;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.expand.compare.CompareBillImageTicketService;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.imagesaas.dict.RecStatus;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Arrays;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Compare 移动影像
 */
@Service
public class CompareMoveImageProcess extends AbstractKeyProcess<Long, MoveImageRequest, Boolean> {

    @Autowired
    private CompareImageService imageService;

    @Autowired
    private CompareBillImageTicketService billImageTicketService;

    @Override
    protected void check(Long imageId, MoveImageRequest request) throws ValidationException {
        super.check(imageId, request);
        checkEmpty(request.getBillCode(), "单据CODE不能为空");
        checkEmpty(request.getFileOrder(), "顺序不能为空");
        // Order 1 is the cover position, so no image can be moved there.
        if (request.getFileOrder() == 1) {
            throw new ValidationException("不能移动影像到封面位置");
        }
    }

    @Override
    protected CommonResponse<Boolean> process(Long imageId, MoveImageRequest request) throws RuntimeException {

        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        ImageEntity entity = imageService.selectOne(authorizedUser.getTenantId(), imageId);
        checkEmpty(entity, "移动的影像不存在");
        // The image-type check stops the cover itself from moving, in addition to the check that
        // keeps other images out of position 1.
        if (ImageTypeEnum.BILL.getCode().equals(entity.getImageType())) {
            throw new ValidationException("不能移动封面");
        }
        if (!request.getBillCode().equals(entity.getBillCode())) {
            throw new ValidationException("移动的影像不属于该单据：" + request.getBillCode());
        }
        // The entity's status is converted with String.valueOf before it is compared with the
        // string codes; only statuses 2 and 3 count as finished.
        if (!Arrays.asList(RecStatus._2.getCode(), RecStatus._3.getCode()).contains(String.valueOf(entity.getRecStatus()))) {
             throw new ValidationException("移动的影像未识别完成");
        }
        boolean result = imageService.moveImage(entity, request.getFileOrder());
        // The level reset runs whatever moveImage returned, and that result is passed back
        // unchanged as the response data.
        billImageTicketService.onlyResetLevel(authorizedUser.getTenantId(), request.getBillCode());
        return CommonResponse.ok("成功", result);
    }
}
