/*
 * Sets or clears the hang flag on one image of the current tenant. hangStatus YES hangs the image
 * and fails if it is already hung, while NO clears the flag without checking its current value.
 * The update entity carries only the image id and isHang, and a false result from
 * updateImageSelective is returned as a failure.
 */
package com.calnelor.elephant.image.controller.checkbill.process;

import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.CheckBillImageRequest;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HangCheckImageProcess extends AbstractProcess<CheckBillImageRequest, Boolean> {

    @Autowired
    private ImageService imageService;

    @Override
    protected void check(CheckBillImageRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getImageId(), "imageId不能为空!");
        checkEmpty(request.getHangStatus(), "hangStatus不能为空!");
    }

    @Override
    protected CommonResponse<Boolean> process(CheckBillImageRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if(null == authorizedUser){
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        //影像校验
        ImageEntity imageEntity = imageService.selectOne(authorizedUser.getTenantId(), request.getImageId());
        if(null == imageEntity){
            return CommonResponse.failed("没有找到影像数据");
        }
        // The message defaults to the hang text and changes only on the NO branch.
        String message = "标记挂起成功";
        ImageEntity update = new ImageEntity();
        update.setId(imageEntity.getId());
        // Only setting a hang is guarded against repeats; clearing an image that is not hung still
        // runs the update.
        if(YesOrNoEnum.YES.getCode().equals(request.getHangStatus())){
            if(YesOrNoEnum.YES.getCode().equals(imageEntity.getIsHang())){
                return CommonResponse.failed("影像已挂起，不可操作");
            }
            update.setIsHang(YesOrNoEnum.YES.getCode());
        } else if(YesOrNoEnum.NO.getCode().equals(request.getHangStatus())){
            update.setIsHang(YesOrNoEnum.NO.getCode());
            message = "取消挂起成功";
        }
        // success is also the payload of the OK response, so a successful call returns true as its
        // data.
        boolean success = imageService.updateImageSelective(update);
        if(!success){
            return CommonResponse.failed("无记录更新");
        }
        return CommonResponse.ok(message, success);
    }
}
