/*
 * Marks the business bills named by billCodes as PENDING_HANG for the current user's tenant,
 * recording the hang type, an optional reason and the check time. Each bill whose row update
 * changes something then has its images' hang flags cleared through updateImageHang. The response
 * count is the number of bills found, not the number actually updated.
 */
package com.calnelor.elephant.image.controller.checkbill.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.HangBillRequest;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class HangCheckBillProcess extends AbstractProcess<HangBillRequest, Integer> {

    @Autowired
    private BaseBillService baseBillService;

    @Autowired
    private ImageService imageService;

    @Override
    protected void check(HangBillRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getBillCodes(), "billCodes不能为空!");
        checkEmpty(request.getHangType(), "挂起类型不能为空!");
    }

    @Override
    protected CommonResponse<Integer> process(HangBillRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if(null == authorizedUser){
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        // Codes with no matching bill are ignored; only a completely empty result stops the
        // request.
        List<BaseBillEntity> list = baseBillService.selectBillDataByBillCodes(authorizedUser.getTenantId(), request.getBillCodes());
        if(CollectionUtils.isEmpty(list)){
            return CommonResponse.failed("没有找到业务单数据");
        }
        // One JSONObject holds the column values shared by every bill, so all of them get the same
        // bill_check_time in epoch milliseconds.
        JSONObject update = new JSONObject();
        update.put("bill_check_status", BillDataStatusEnum.PENDING_HANG.getCode());
        update.put("bill_check_time", System.currentTimeMillis());
        //挂起类型

        update.put("hang_type", request.getHangType());
        // The hang_reason key is added only when the reason is not empty; otherwise the update map
        // carries no hang_reason at all.
        if(ValidatorUtil.isNotEmpty(request.getHangReason())){
            update.put("hang_reason", request.getHangReason());
        }
        list.stream().forEach(r -> {
            int count = baseBillService.updateByBillIdSelective(r.getId(), update);
            // A bill's images are touched only when its row update reported at least one changed
            // row.
            if(count > 0) {
                //更新影像状态
                updateImageHang(authorizedUser.getTenantId(), r.getBillCode());
            }
        });

        return CommonResponse.ok("成功", list.size());
    }

    /**
     * 更新影像状态
     * @param tenantId
     * @param billCode
     */
    private void updateImageHang(Long tenantId, String billCode){
        List<ImageEntity> imageEntityList = imageService.selectImageByBillCode(tenantId, billCode);
        if(ValidatorUtil.isEmpty(imageEntityList)){
            return;
        }
        // Images with isHang YES are reset to NO one at a time, and all other images are left
        // untouched.
        imageEntityList.stream().filter(r -> YesOrNoEnum.YES.getCode().equals(r.getIsHang())).forEach(r -> {
            ImageEntity imageEntity = new ImageEntity();
            imageEntity.setId(r.getId());
            imageEntity.setIsHang(YesOrNoEnum.NO.getCode());
            imageService.updateImageSelective(imageEntity);
        });
    }
}
