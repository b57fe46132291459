/*
 * Handles a request to attach image ids to a bill for the current user's tenant. check rejects a
 * blank bill code or a blank image id list. process first confirms that the bill exists, then asks
 * BillImageTicketService to hook the images under the given parent image id. It resets the bill's
 * level only when that call returns a non-empty result. Each outcome is a CommonResponse with a
 * Boolean payload: failed when the bill is missing or nothing was hooked, ok with true otherwise.
 */
package com.calnelor.elephant.image.controller.billdata.process.hookTicket;

import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.HookTicketRequest;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Arrays;
import java.util.List;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
public class DefaultHookTicketProcess extends AbstractProcess<HookTicketRequest, Boolean> {

    @Autowired
    private BaseBillService baseBillService;

    @Autowired
    private BillImageTicketService billImageTicketService;

    @Override
    protected void check(HookTicketRequest request) throws ValidationException {
        super.check(request);
        // parentImageId is not checked here, so it may reach manualHookImages as null.
        checkEmpty(request.getBillCode(), "单证code不能为空");
        checkEmpty(request.getImageIds(), "单证的影像id不能为空");
    }

    @Override
    protected CommonResponse<Boolean> process(HookTicketRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // The single bill code is wrapped in a list so the batch lookup can be reused; the
        // returned entities serve only as an existence test.
        List<BaseBillEntity> billEntityList = baseBillService.selectBillDataByBillCodes(authorizedUser.getTenantId(), Arrays.asList(request.getBillCode()));
        if (ValidatorUtil.isEmpty(billEntityList)) {
            return CommonResponse.failed("单据对象不存在");
        }
        // Success means the hook call returned a non-empty collection; an empty or null result is
        // reported as a failed claim.
        boolean result = ValidatorUtil.isNotEmpty(billImageTicketService.manualHookImages(authorizedUser.getTenantId(), request.getBillCode(),request.getParentImageId(),request.getImageIds()));
        if (result) {
            // The level reset runs only after a successful hook and uses the same tenant and bill
            // code.
            billImageTicketService.resetLevel(authorizedUser.getTenantId(), request.getBillCode());
            return CommonResponse.ok("认领成功", true);
        }
        return CommonResponse.failed("认领失败");
    }
}
