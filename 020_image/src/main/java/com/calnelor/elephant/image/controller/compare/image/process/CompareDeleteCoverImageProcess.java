/*
 * Deletes one compare image by id within the signed-in user's tenant. If the image belonged to a
 * bill, it then refreshes that bill's recognition info through the ticket service. The image is
 * read before deletion so its bill code is still known once the row is gone.
 */
package com.calnelor.elephant.image.controller.compare.image.process;

import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.expand.compare.CompareBillImageTicketService;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Arrays;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 删除图片处理类
 */
@Service
public class CompareDeleteCoverImageProcess extends AbstractKeyProcess<Long, BaseRequest, Boolean> {

    @Autowired
    private CompareImageService imageService;
    @Autowired
    private CompareBillImageTicketService billImageTicketService;

    @Override
    protected CommonResponse<Boolean> process(Long imageId, BaseRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // A missing user context is rejected as a validation error before any lookup that would
        // need the tenant id.
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        // The lookup passes the tenant id together with the image id. An empty result ends the
        // request with a failure before anything is deleted.
        ImageEntity imageEntity = imageService.selectOne(authorizedUser.getTenantId(), imageId);
        if (ValidatorUtil.isEmpty(imageEntity)) {
            return CommonResponse.failed("没有找到该影像数据");

        }
        boolean result = imageService.deleteImages(Arrays.asList(imageId)); //删除影像
        if (result) {
            // Images without a bill code skip the bill update. The update runs only after a
            // successful delete, so a failed delete leaves the bill info untouched.
            if(ValidatorUtil.isNotEmpty(imageEntity.getBillCode())){
                //更新牵引表
                billImageTicketService.updateRecogBillInfo(authorizedUser.getTenantId(), imageEntity.getBillCode());
            }

            return CommonResponse.ok("成功", result);
        }else {
            return CommonResponse.failed("删除失败");
        }
    }
}
