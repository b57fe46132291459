/*
 * Handles bill deletion for tenant code CQP. It keeps only the requested bills whose status is
 * TO_BE_SUBMIT or PENDING_HANG. It removes the images and tickets linked to those bills, then
 * updates each bill row rather than deleting it. Bills in any other status are dropped silently,
 * so a mixed selection still reports success.
 */
package com.calnelor.elephant.image.controller.billdata.process.delete;

import com.alibaba.fastjson.JSONObject;
import com.google.api.client.util.Lists;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.BaseBillDeleteRequest;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Extends the default delete process, overriding both check and process.
 */
@Dispatch(tenantCode = "CQP")
@Service
public class CQPDeleteBillDataProcess extends DefaultDeleteBillDataProcess {
    @Autowired
    private BillImageTicketService billImageTicketService;
    @Autowired
    private BaseBillService baseBillService;
    @Autowired
    private ImageService imageService;

    /**
     * Rejects a request whose billCodes list is empty, after the inherited checks have run.
     */
    @Override
    protected void check(BaseBillDeleteRequest request) throws ValidationException {
        super.check(request);
        this.checkEmpty(request.getBillCodes(), "billCodes不能为空");
    }

    @Override
    protected CommonResponse<Boolean> process(BaseBillDeleteRequest request) throws RuntimeException {
        // Bill lookups below are scoped by this user's tenant id.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        // Codes with no matching bill in this tenant simply yield no entity.
        List<BaseBillEntity> billEntityList = this.baseBillService.selectBillDataByBillCodes(authorizedUser.getTenantId(), request.getBillCodes());

        // Fails when none of the requested codes matched a bill.
        if (ValidatorUtil.isEmpty(billEntityList)) {
            return CommonResponse.failed("无记录删除");
        }


        List<BaseBillEntity> updateBillList = Lists.newArrayList();

        // For codes X (to be submitted) and Y (submitted), only X is processed, and Y gets no
        // message in the response.
        List<String> deleteBillCodes = billEntityList.stream().filter(it->{
            return BillDataStatusEnum.TO_BE_SUBMIT.getCode().equals(it.getBillDataStatus())
                    || BillDataStatusEnum.PENDING_HANG.getCode().equals(it.getBillDataStatus());
        }).map(BaseBillEntity::getBillCode).collect(Collectors.toList());

        // Fails only when no requested bill is in one of the two allowed statuses.
        if (ValidatorUtil.isEmpty(deleteBillCodes)){
            return CommonResponse.failed("勾选单据状态不是待提交或暂挂起，拒绝删除");
        }
        //获取关联的图片id集合
        List<Long> imageIds = imageService.selectImageIdsByBillCodes(authorizedUser.getTenantId(), deleteBillCodes);

        //删除关联的图片和票据
        billImageTicketService.deleteImageAndTicketByImageIds(authorizedUser.getTenantId(), imageIds);

        // Image ids were collected before the images were removed, because the lookup goes through
        // these bill codes. The bill rows themselves stay and are only updated.
        List<Long> billDataIds = this.baseBillService.selectBillIdByBillCode(authorizedUser.getTenantId(), deleteBillCodes);
        // The one JSON object sets is_push_bill to YES and image_id to 0. It is reused for every
        // bill.
        JSONObject update = new JSONObject();
        update.put("is_push_bill", YesOrNoEnum.YES.getCode());
        update.put("image_id", 0L);
        // One update call is made per bill id.
        billDataIds.forEach(billId->{
            this.baseBillService.updateByBillIdSelective(billId, update);
        });

        // Returns success with no data payload, even when some requested bills were skipped.
        return CommonResponse.ok("删除成功");
    }

}
