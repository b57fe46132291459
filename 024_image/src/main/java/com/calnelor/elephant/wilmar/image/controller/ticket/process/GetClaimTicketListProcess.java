/*
 * Answers requests for a list of claim tickets, checking only that the isPublic flag is present
 * and that a user is signed in. For any request that passes these checks, it returns an empty list
 * with a total of 0. The injected ticket service is not called in this process.
 */
package com.calnelor.elephant.wilmar.image.controller.ticket.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.process.response.ListResult;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.GetClaimTicketListRequest;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Collections;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GetClaimTicketListProcess extends AbstractProcess<GetClaimTicketListRequest, ListResult<JSONObject>> {

    @Autowired
    private TicketService ticketDataService;

    @Override
    protected void check(GetClaimTicketListRequest request) throws ValidationException {
        super.check(request);
        // The request is rejected when isPublic is empty, even though process does not read this
        // flag.
        if (ValidatorUtil.isEmpty(request.getIsPublic())) {
            throw new ValidationException("影像是否公共扫描标识【isPublic】不能为空");
        }
    }

    @Override
    protected CommonResponse<ListResult<JSONObject>> process(GetClaimTicketListRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        // The ListResult is built with a total of 0 and an empty list; the returned list is
        // immutable.
        ListResult<JSONObject> result = new ListResult<>(0L, Collections.emptyList());

        return CommonResponse.ok("成功", result);
    }

}
