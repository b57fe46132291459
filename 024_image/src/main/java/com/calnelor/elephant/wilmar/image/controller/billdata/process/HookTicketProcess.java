/*
 * Manually links images to an existing bill. check requires a bill code and image ids. process
 * confirms the bill exists for the tenant and calls manualHookImages with the parent image id. It
 * resets the bill's level only when the hook succeeds.
 */
package com.calnelor.elephant.wilmar.image.controller.billdata.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.HookTicketRequest;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Arrays;
import java.util.List;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HookTicketProcess extends AbstractProcess<HookTicketRequest, Boolean> {

    @Autowired
    private BaseBillService baseBillService;
    @Autowired
    private BillImageTicketService billImageTicketService;

    @Override
    protected void check(HookTicketRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getBillCode(), "单证code不能为空");
        checkEmpty(request.getImageIds(), "单证的影像id不能为空");
    }

    @Override
    protected CommonResponse<Boolean> process(HookTicketRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // Wraps the single code in a list to reuse the batch lookup; an empty result means there
        // is no such bill in this tenant.
        List<BaseBillEntity> billEntityList = baseBillService.selectBillDataByBillCodes(authorizedUser.getTenantId(), Arrays.asList(request.getBillCode()));
        if (ValidatorUtil.isEmpty(billEntityList)) {
            return CommonResponse.failed("单据对象不存在");
        }
        // parentImageId is not validated by check and is passed through as given.
        boolean result = billImageTicketService.manualHookImages(authorizedUser.getTenantId(), request.getBillCode(), request.getParentImageId(), request.getImageIds());
        if (result) {
            // Runs only after a successful hook, so a failed hook leaves the level unchanged.
            billImageTicketService.resetLevel(authorizedUser.getTenantId(), request.getBillCode());
            return CommonResponse.ok("认领成功", true);
        }
        return CommonResponse.failed("认领失败");
    }
}
