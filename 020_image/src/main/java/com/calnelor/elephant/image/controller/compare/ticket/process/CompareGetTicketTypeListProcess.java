/*
 * Returns the ticket-type options for one page of the current user's tenant, taken from
 * CompareTicketFacade. check insists on a non-empty pageCode, and process requires a logged-in
 * user before asking the facade with the tenant id and that page code.
 */
package com.calnelor.elephant.image.controller.compare.ticket.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.GetTicketTypeListRequest;
import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketTypeConfig;
import com.calnelor.elephant.image.core.facade.application.compare.ticket.CompareTicketFacade;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;

import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @description: 单证查询条件-单证类型
 */
@Service
public class CompareGetTicketTypeListProcess extends AbstractProcess<GetTicketTypeListRequest, List<TicketTypeConfig>> {

    private static final Logger log = LoggerFactory.getLogger(CompareGetTicketTypeListProcess.class);

    /**
     * This is the compare-side facade; the invoice-type process reads from the collect-side
     * TicketFacade instead.
     */
    @Autowired
    private CompareTicketFacade ticketFacade;

    @Override
    protected void check(GetTicketTypeListRequest request) throws ValidationException {
        // Base checks run before the pageCode rule.
        super.check(request);
        // Unlike the invoice-type process, there is no default page code here, so an empty
        // pageCode ends the request with a ValidationException.
        if (ValidatorUtil.isEmpty(request.getPageCode())) {
            throw new ValidationException("页面code【pageCode】不能为空");
        }
    }

    @Override
    protected CommonResponse<List<TicketTypeConfig>> process(GetTicketTypeListRequest request) throws RuntimeException {

        // The user check happens in process, after check has passed, so a request with no pageCode
        // fails on pageCode even when no one is logged in.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) throw new ValidationException("获取用户信息为空，请重新登陆");

        // The facade result is wrapped as-is in a success response, so whatever the facade returns
        // for a page with no configuration is passed straight to the caller.
        List<TicketTypeConfig> ticketTypeList = ticketFacade.getTicketTypeList(authorizedUser.getTenantId(), request.getPageCode());
        return CommonResponse.ok("成功", ticketTypeList);
    }
}
