/*
 * Returns the invoice-type options for one page of the current user's tenant, taken from
 * TicketFacade. Only the base check runs. An empty pageCode is replaced by the scan-detail page
 * code rather than rejected, and the request fails only when no user is logged in.
 */
package com.calnelor.elephant.image.controller.compare.ticket.process;

import com.calnelor.elephant.basecommon.enums.common.PageCodeEnum;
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
 * @description: 单证查询条件-发票类型
 */
@Service
public class CompareGetInvoiceTypeListProcess extends AbstractProcess<GetTicketTypeListRequest, List<TicketTypeConfig>> {

    private static final Logger log = LoggerFactory.getLogger(CompareGetInvoiceTypeListProcess.class);

    /**
     * Uses the collect-side TicketFacade, while the ticket-type process uses CompareTicketFacade.
     */
    @Autowired
    private TicketFacade ticketFacade;

    @Override
    protected CommonResponse<List<TicketTypeConfig>> process(GetTicketTypeListRequest request) throws RuntimeException {

        // A missing user raises ValidationException, the same as in the other processes of this
        // package.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) throw new ValidationException("获取用户信息为空，请重新登陆");

        // For example, a request with pageCode null or empty queries PageCodeEnum.SCAN_DETAIL's
        // code, while a request with any non-empty pageCode uses that value as given.
        String pageCode = ValidatorUtil.isNotEmpty(request.getPageCode()) ? request.getPageCode() : PageCodeEnum.SCAN_DETAIL.getCode();
        // Tenant scoping comes from the logged-in user, never from the request, so callers can
        // only see their own tenant's configuration.
        List<TicketTypeConfig> invoiceTypeList = ticketFacade.getInvoiceTypeList(authorizedUser.getTenantId(), pageCode);
        return CommonResponse.ok("成功", invoiceTypeList);
    }
}
