/*
 * Moves one image to a new position within its bill and then resets the bill's level data. check
 * rejects requests with no bill code or order, and any move to order 1, which its message calls
 * the cover position. process then requires that the image exists in the user's tenant, is not of
 * the bill image type, belongs to the requested bill and has finished recognition before moveImage
 * is called.
 */
package com.calnelor.elephant.image.controller.image.process;

import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.MoveImageRequest;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.imagesaas.dict.RecStatus;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Arrays;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 移动影像处理类
 */
@Service
public class MoveImageProcess extends AbstractKeyProcess<Long, MoveImageRequest, Boolean> {

    @Autowired
    private ImageService imageService;
    @Autowired
    private BillImageTicketService billImageTicketService;
    @Override
    protected void check(Long imageId, MoveImageRequest request) throws ValidationException {
        // Base key checks run first, then the move-specific ones.
        super.check(imageId, request);

        checkEmpty(request.getBillCode(), "单据CODE不能为空");
        checkEmpty(request.getFileOrder(), "顺序不能为空");
        // Order 1 is kept for the cover, so only orders 2 and up may be requested.
        if (request.getFileOrder() == 1) {
            throw new ValidationException("不能移动影像到封面位置");
        }
    }

    @Override
    protected CommonResponse<Boolean> process(Long imageId, MoveImageRequest request) throws RuntimeException {

        IAuthorizedUser authorizedUser= UserInfoHolder.get();
        //1 查找移动的影像是否存在
        ImageEntity entity = imageService.selectOne(authorizedUser.getTenantId(), imageId);
        // Uses the same empty check as check(), so a missing image raises a validation error
        // instead of a later null access.
        checkEmpty(entity, "移动的影像不存在");
        if (ImageTypeEnum.BILL.getCode().equals(entity.getImageType())) {
            throw new ValidationException("不能移动封面");
        }
        //2 判断影像和单据是否一致
        if (!request.getBillCode().equals(entity.getBillCode())) {
            throw new ValidationException("移动的影像不属于该单据：" + request.getBillCode());
        }
        //3 判断影像是否已经识别完成
        if (!Arrays.asList(RecStatus._2.getCode(), RecStatus._3.getCode()).contains(String.valueOf(entity.getRecStatus()))) {
            throw new ValidationException("移动的影像未识别完成");
        }

        boolean result = imageService.moveImage(entity, request.getFileOrder());
        // Runs whatever moveImage returned, so the level reset also happens when the move reports
        // false.
        billImageTicketService.onlyResetLevel(authorizedUser.getTenantId(), request.getBillCode());
        return CommonResponse.ok("成功", result);
    }
}
