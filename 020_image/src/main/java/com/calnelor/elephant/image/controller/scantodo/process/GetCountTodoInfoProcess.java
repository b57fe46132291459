/*
 * Reads the logged-in user and counts that user's bills through BaseBillService, passing the
 * user's tenant and the user's ID as the only scan user. It answers the number with an empty
 * message.
 */
package com.calnelor.elephant.image.controller.scantodo.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Collections;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 客户端待办: the number of the current user's bills still waiting to be submitted, over every
 * bill type and outside pre-payment.
 */
@Service
public class GetCountTodoInfoProcess extends AbstractProcess<BaseRequest, Integer> {

    @Autowired
    private BaseBillService baseBillService;

    @Override
    protected CommonResponse<Integer> process(BaseRequest request) throws RuntimeException {
        IAuthorizedUser user = UserInfoHolder.get();
        // A missing login context is rejected here, before getTenantId or getId could be called on
        // null.
        if (null == user) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        // The service takes a list of scan users, so the single user ID is wrapped in a
        // one-element list.
        return CommonResponse.ok("", baseBillService.countBillByTenantIdAndScanUserId(user.getTenantId(),
                Collections.singletonList(user.getId()), "", 0));
    }
}
