/*
 * Deletes the data of one bill that was sent back at the verification step. The bill is looked up
 * by the current user's tenant and the given code. A bill that is missing, or whose back type is
 * not VERIFY_BACK, is refused with a failed response. Only a bill that passes both checks reaches
 * deleteBillData.
 */
package com.calnelor.elephant.wilmar.image.controller.billdata.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.model.BackBillDeleteRequest;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.enums.BackTypeEnum;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Arrays;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BackBillDeleteProcess extends AbstractProcess<BackBillDeleteRequest, Integer> {

    @Autowired
    private BaseBillService baseBillService;

    @Autowired
    private BillImageTicketService billImageTicketService;

    @Override
    protected void check(BackBillDeleteRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getBillCode(), "billCode不能为空!");
    }

    @Override
    protected CommonResponse<Integer> process(BackBillDeleteRequest request) throws RuntimeException {

        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // This is the only case that throws; every other refusal below is returned as a failed
        // CommonResponse.
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        // The tenant scopes both the lookup and the delete, so a code that exists only under
        // another tenant gives "not found".
        Long tenantId = authorizedUser.getTenantId();

        BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(tenantId, request.getBillCode());
        if (null == billEntity) {

            return CommonResponse.failed("没有找到业务单数据");
        }

        // equals is called on the enum code, so a bill whose backType is null counts as not sent
        // back and is rejected rather than throwing.
        if (!BackTypeEnum.VERIFY_BACK.getCode().equals(billEntity.getBackType())) {
            return CommonResponse.failed("非校验岗退回单据不可删除");
        }
        // The service takes a list, so the single code is wrapped in a one-element list.
        boolean flag = billImageTicketService.deleteBillData(tenantId, Arrays.asList(request.getBillCode()), false);
        if (flag) {
            // The response type is Integer but no data is attached; callers should rely on the
            // code and message only.
            return CommonResponse.ok("成功");
        }
        return CommonResponse.failed("失败");
    }

}
