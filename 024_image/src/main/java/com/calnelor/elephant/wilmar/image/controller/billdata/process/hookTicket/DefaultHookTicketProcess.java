/*
 * Hooks a set of images onto an existing bill of the current tenant. check rejects a request that
 * lacks its bill code or image ids. process then confirms the bill exists and asks
 * BillImageTicketService to hook the images under the request's parent image id, which check does
 * not require. It resets the bill's levels only when hooking succeeds. The tenant comes from the
 * user held in UserInfoHolder, so process needs that context to be set for the calling thread.
 */
package com.calnelor.elephant.wilmar.image.controller.billdata.process.hookTicket;

import com.calnelor.elephant.basecommon.annotation.Dispatch;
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

@Dispatch(isDefault = true)
@Service
public class DefaultHookTicketProcess extends AbstractProcess<HookTicketRequest,Boolean> {

    @Autowired
    private BaseBillService baseBillService;

    @Autowired
    private BillImageTicketService billImageTicketService;

    @Override
    protected void check(HookTicketRequest request) throws ValidationException {
        // The parent's checks run first, so its rules apply before the two emptiness checks below.
        super.check(request);
        checkEmpty(request.getBillCode(),"单证code不能为空");
        checkEmpty(request.getImageIds(),"单证的影像id不能为空");
    }

    @Override
    protected CommonResponse<Boolean> process(HookTicketRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // The single bill code is wrapped in a list because the lookup takes many codes. An empty
        // result means this tenant has no bill with that code.
        List<BaseBillEntity> billEntityList = baseBillService.selectBillDataByBillCodes(authorizedUser.getTenantId(),Arrays.asList(request.getBillCode()));
        if(ValidatorUtil.isEmpty(billEntityList)){
            return CommonResponse.failed("单据对象不存在");
        }
        boolean result = billImageTicketService.manualHookImages(authorizedUser.getTenantId(),request.getBillCode(),request.getParentImageId(),request.getImageIds());
        if(result){
            // Levels are reset only after a successful hook. A false result returns the failure
            // response and leaves the levels as they were.
            billImageTicketService.resetLevel(authorizedUser.getTenantId(),request.getBillCode());
            return CommonResponse.ok("认领成功",true);
        }
        return CommonResponse.failed("认领失败");
    }
}
