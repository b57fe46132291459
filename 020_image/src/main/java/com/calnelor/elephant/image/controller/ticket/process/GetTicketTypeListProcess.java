/*
 * Returns the ticket type configurations for the caller's tenant on one page. Unlike the invoice
 * type list process, check makes pageCode mandatory, so there is no default page. process requires
 * a logged-in user and passes the tenant id and page code straight to the ticket facade, returning
 * its list unchanged.
 */
package com.calnelor.elephant.image.controller.ticket.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.GetTicketTypeListRequest;
import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketTypeConfig;
import com.calnelor.elephant.image.core.facade.application.collect.ticket.TicketFacade;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;

import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 扫描设置获取票据类型列表
 */
@Service
public class GetTicketTypeListProcess extends AbstractProcess<GetTicketTypeListRequest, List<TicketTypeConfig>> {

    private static final Logger log = LoggerFactory.getLogger(GetTicketTypeListProcess.class);

    @Autowired
    private TicketFacade ticketFacade;

    @Override
    protected void check(GetTicketTypeListRequest request) throws ValidationException {
        // Base validation runs before the pageCode test, so its errors are reported first.
        super.check(request);
        if(ValidatorUtil.isEmpty(request.getPageCode())){
            throw new ValidationException("页面code【pageCode】不能为空");
        }
    }

    @Override
    protected CommonResponse<List<TicketTypeConfig>> process(GetTicketTypeListRequest request) throws RuntimeException {
        // The user lookup happens in process, after check, so a request without pageCode is
        // rejected before the login state is examined.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if(null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        // The tenant id from the security context scopes the lookup; the request only chooses the
        // page.
        List<TicketTypeConfig> ticketTypeList = ticketFacade.getTicketTypeList(authorizedUser.getTenantId(), request.getPageCode());
        return CommonResponse.ok("成功", ticketTypeList);
    }

}
