/*
 * Hangs a batch of business bills. It loads the user's tenant's bills for the given codes and
 * writes pending-hang check status, check time, hang type and an optional reason to each one. For
 * every bill whose update changed a row, it clears the hang mark on that bill's images where the
 * mark was YES. Codes that match no bill are ignored as long as at least one code matches.
 */
package com.calnelor.elephant.wilmar.image.controller.checkbill.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.HangBillRequest;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 *
 * @description: 挂起业务单
 */
@Service
public class HangCheckBillProcess extends AbstractProcess<HangBillRequest, Integer> {

    @Autowired
    private BaseBillService baseBillService;

    @Autowired
    private ImageService imageService;

    @Override
    protected void check(HangBillRequest request) throws ValidationException {
        super.check(request);
        // Both the code list and the hang type are required; the hang reason is optional.
        checkEmpty(request.getBillCodes(),"billCodes不能为空!");
        checkEmpty(request.getHangType(),"挂起类型不能为空!");
    }

    @Override
    protected CommonResponse<Integer> process(HangBillRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) throw new ValidationException("获取用户信息为空，请重新登陆");
        List<BaseBillEntity> list = baseBillService.selectBillDataByBillCodes(authorizedUser.getTenantId(),request.getBillCodes());
        // Fails only when none of the codes match; a partial match proceeds with the bills found.
        if (CollectionUtils.isEmpty(list)) return CommonResponse.failed("没有找到业务单数据");
        JSONObject update = new JSONObject();
        update.put("bill_check_status", BillDataStatusEnum.PENDING_HANG.getCode());
        // The check time is stored as epoch milliseconds taken once, so every bill in the batch
        // gets the same value.
        update.put("bill_check_time",System.currentTimeMillis());
        update.put("hang_type",request.getHangType());
        // The key is omitted when the reason is empty, so the update map does not carry a blank
        // reason.
        if (ValidatorUtil.isNotEmpty(request.getHangReason())) update.put("hang_reason",request.getHangReason());
        list.stream().forEach(r -> {
            int count =baseBillService.updateByBillIdSelective(r.getId(),update);
            // Image marks are cleared only for bills whose update reported at least one row.
            if (count > 0) updateImageHang(authorizedUser.getTenantId(),r.getBillCode());
        });
        // The count is the number of bills found, not the number actually updated.
        return CommonResponse.ok("成功",list.size());
    }

    /**
     * After its bill is hung, each image of that bill with isHang YES is set to NO. Images already
     * at NO or any other value are left alone, and an empty result returns early.
     */
    private void updateImageHang(Long tenantId,String billCode) {
        List<ImageEntity> imageEntityList = imageService.selectImageByBillCode(tenantId,billCode);
        if (ValidatorUtil.isEmpty(imageEntityList)) return;
        imageEntityList.stream().filter(r->YesOrNoEnum.YES.getCode().equals(r.getIsHang())).forEach(r->{
            ImageEntity imageEntity = new ImageEntity();
            imageEntity.setId(r.getId());
            imageEntity.setIsHang(YesOrNoEnum.NO.getCode());
            imageService.updateImageSelective(imageEntity);
        });
    }

}
