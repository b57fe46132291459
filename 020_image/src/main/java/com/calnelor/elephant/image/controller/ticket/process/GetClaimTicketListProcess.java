/*
 * Serves the reimbursement check list with a fixed empty page. check runs the base validation and
 * then requires the isPublic flag. process requires a logged-in user and then returns a ListResult
 * with total 0 and an empty list, whatever the request holds.
 */
package com.calnelor.elephant.image.controller.ticket.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.process.response.ListResult;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.GetClaimTicketListRequest;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Collections;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 报销查验列表
 */
@Service
public class GetClaimTicketListProcess extends AbstractProcess<GetClaimTicketListRequest, ListResult<JSONObject>> {

    @Autowired
    private TicketService ticketDataService;

    @Override
    protected void check(GetClaimTicketListRequest request) throws ValidationException {
        // Base validation runs first, so any exception it throws is reported before the isPublic
        // message.
        super.check(request);
        if (ValidatorUtil.isEmpty(request.getIsPublic())){
            throw new ValidationException("影像是否公共扫描标识【isPublic】不能为空");
        }
    }

    @Override
    protected CommonResponse<ListResult<JSONObject>> process(GetClaimTicketListRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // The user is checked even though the result does not depend on it, so a call without
        // login gets a ValidationException rather than the empty page.
        if(null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        // 始终返回空列表
        ListResult<JSONObject> result =new ListResult<>(0L, Collections.emptyList());
        return CommonResponse.ok("成功", result);
    }



}
