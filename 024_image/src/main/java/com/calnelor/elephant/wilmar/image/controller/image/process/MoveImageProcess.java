/*
 * Moves one image of a bill to a new position. check requires a bill code and a target order and
 * forbids order 1, the cover slot. process loads the image by id for the tenant, refuses cover
 * images (type BILL) and images belonging to a different bill, calls moveImage, and then resets
 * the bill's ordering.
 */
package com.calnelor.elephant.wilmar.image.controller.image.process;

import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.model.MoveImageRequest;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MoveImageProcess extends AbstractKeyProcess<Long, MoveImageRequest, Boolean> {

    @Autowired
    private ImageService imageService;

    @Autowired
    private BillImageTicketService billImageTicketService;

    /**
     * 条件：
     * 单据CODE、顺序不能为空，且不能移动到封面位置
     *
     * @param imageId
     * @param request
     * @throws ValidationException
     */
    @Override
    protected void check(Long imageId, MoveImageRequest request) throws ValidationException {
        super.check(imageId, request);

        checkEmpty(request.getBillCode(), "单据CODE不能为空");
        checkEmpty(request.getFileOrder(), "顺序不能为空");
        // The Integer is unboxed here; the checkEmpty call above keeps a null order from reaching
        // this comparison.
        if (request.getFileOrder() == 1) {
            throw new ValidationException("不能移动影像到封面位置");
        }
    }

    /**
     * 条件：
     * ID=传入的ID
     * <p>
     * 备注：移动影像到指定顺序并重新计算排序
     *
     * @return
     * @throws RuntimeException
     */
    @Override
    protected CommonResponse<Boolean> process(Long imageId, MoveImageRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        ImageEntity entity = imageService.selectOne(authorizedUser.getTenantId(), imageId);

        checkEmpty(entity, "移动的影像不存在");

        if (ImageTypeEnum.BILL.getCode().equals(entity.getImageType())) {
            throw new ValidationException("不能移动封面");
        }

        // The request bill code is non-null after check, so calling equals on it is safe for an
        // image with no bill code.
        if (!request.getBillCode().equals(entity.getBillCode())) {
            throw new ValidationException("移动的影像不属于该单据：" + request.getBillCode());
        }

        boolean result = imageService.moveImage(entity, request.getFileOrder());

        // resetLevel runs even when moveImage returns false, and that result is passed back in the
        // response.
        billImageTicketService.resetLevel(authorizedUser.getTenantId(), request.getBillCode());
        return CommonResponse.ok("成功", result);
    }
}
