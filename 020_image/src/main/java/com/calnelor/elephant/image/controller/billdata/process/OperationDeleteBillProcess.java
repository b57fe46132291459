/*
 * Deletes bills for operations work without looking at their status. The codes are validated and
 * resolved to bills in the current user's tenant. A delete notice is sent for the bills found, and
 * then their data is deleted through the same ticket service. The notice goes out before the
 * deletion, so it is built from rows that still exist, and the delete step receives only codes
 * that matched a bill.
 */
package com.calnelor.elephant.image.controller.billdata.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.BaseBillDeleteRequest;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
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
 * 运维单据删除：不看单据状态，删除租户下的单据及其影像、单证，并发送单据删除通知
 */
@Service
public class OperationDeleteBillProcess extends AbstractProcess<BaseBillDeleteRequest, Boolean> {

    @Autowired
    private BillImageTicketService billImageTicketService;

    @Autowired
    private BaseBillService baseBillService;

    @Override
    protected void check(BaseBillDeleteRequest request) throws ValidationException {
        super.check(request);
        this.checkEmpty(request.getBillCodes(), "billCodes不能为空");
    }

    @Override
    protected CommonResponse<Boolean> process(BaseBillDeleteRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // Without a user there is no tenant id for the lookup, so the request ends here with a
        // validation error.
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        List<BaseBillEntity> billEntityList = baseBillService.selectBillDataByBillCodes(authorizedUser.getTenantId(), request.getBillCodes());
        // None of the codes matched a bill of this tenant, so nothing is sent or deleted and a
        // failed response is returned.
        if (ValidatorUtil.isEmpty(billEntityList)) {
            return CommonResponse.failed("无记录删除");
        }
        billImageTicketService.billReturnDeleteSend(authorizedUser.getTenantId(), billEntityList);
        // Codes are taken from the found bills, not the request, so a request for A, B and C where
        // only A and C exist deletes just A and C.
        List<String> billCodes = billEntityList.stream().map(BaseBillEntity::getBillCode).collect(Collectors.toList());
        if (billImageTicketService.deleteBillData(authorizedUser.getTenantId(), billCodes, false)) {
            return CommonResponse.ok("删除成功", true);
        }
        return CommonResponse.failed("删除失败");
    }
}
