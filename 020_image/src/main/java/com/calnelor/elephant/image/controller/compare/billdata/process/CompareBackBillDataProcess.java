/*
 * Sends audit bills back for verification. check requires bill codes and a back reason. process
 * then takes the signed-in user from UserInfoHolder and passes the codes, the VERIFY_BACK type,
 * the parsed reason and the remark to the ticket service, which records the return under the
 * user's id, name and tenant.
 */
package com.calnelor.elephant.image.controller.compare.billdata.process;

import java.util.Optional;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.BackBaseBillRequest;
import com.calnelor.elephant.basecommon.enums.bill.BackTypeEnum;
import com.calnelor.elephant.image.core.expand.compare.CompareBillImageTicketService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CompareBackBillDataProcess extends AbstractProcess<BackBaseBillRequest, Boolean> {

    @Autowired
    private CompareBillImageTicketService billImageTicketService;

    @Override
    protected void check(BackBaseBillRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getBillCodes(), "billCodes不能为空");
        // Because the reason is required here, process in practice always hands a non-empty string
        // to Integer.valueOf.
        checkEmpty(request.getBackReason(), "退回类型不能为空");
    }

    @Override
    protected CommonResponse<Boolean> process(BackBaseBillRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        // The reason arrives as a string and is parsed with Integer.valueOf, so "3" becomes 3 and
        // a non-numeric value throws NumberFormatException; a null reason would stay null rather
        // than fall back to 0.
        billImageTicketService.backBillInfoAndLog(request.getBillCodes(), BackTypeEnum.VERIFY_BACK.getCode(),
                Optional.ofNullable(request.getBackReason()).map(Integer::valueOf).orElse(null), request.getBackRemark(),authorizedUser.getId(), authorizedUser.getUsername(), authorizedUser.getTenantId());
        // Success is answered whenever backBillInfoAndLog returns without throwing; its boolean
        // result is not consulted.
        return CommonResponse.ok("成功",true);
    }


}
