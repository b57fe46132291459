/*
 * Serves the claim ticket list request. check demands a non-empty isPublic flag on top of the base
 * checks. process then requires a logged-in user from UserInfoHolder and answers success with a
 * ListResult whose total is 0 and whose row list is empty.
 */
package com.calnelor.elephant.image.controller.compare.ticket.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.process.response.ListResult;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.GetClaimTicketListRequest;
import com.calnelor.elephant.image.core.domain.compare.ticket.CompareTicketService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Collections;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @description: 获取待认领列表
 */
@Service
public class CompareGetClaimTicketListProcess extends AbstractProcess<GetClaimTicketListRequest, ListResult<JSONObject>> {

    @Autowired
    private CompareTicketService ticketDataService;

    @Override
    protected void check(GetClaimTicketListRequest request) throws ValidationException {
        // Base validation runs first, so its failures are reported before the isPublic rule.
        super.check(request);
        // isPublic is required even though process does not read it; a missing value stops the
        // request here with a ValidationException.
        if (ValidatorUtil.isEmpty(request.getIsPublic())) {
            throw new ValidationException("影像是否公共扫描标识【isPublic】不能为空");
        }
    }

    @Override
    protected CommonResponse<ListResult<JSONObject>> process(GetClaimTicketListRequest request) throws RuntimeException {

        // The current user comes from UserInfoHolder. A null result means no login, and it is
        // raised as a ValidationException rather than answered as failed.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) throw new ValidationException("获取用户信息为空，请重新登陆");

        // The same empty page is returned for any isPublic value: total 0 and
        // Collections.emptyList() as the rows.
        ListResult<JSONObject> result = new ListResult<JSONObject>(0L, Collections.emptyList());
        return CommonResponse.ok("成功", result);
    }
}
