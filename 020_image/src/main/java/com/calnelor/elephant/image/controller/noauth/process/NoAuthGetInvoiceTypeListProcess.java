/*
 * Returns the invoice type configurations for the current user's tenant and a page code. The user
 * comes from UserInfoHolder, and a missing user ends the request with a ValidationException. The
 * page code defaults to PageCodeEnum.SCAN_DETAIL and is replaced by the request's code when that
 * is not empty. The tenant id and page code then go to TicketFacade.getInvoiceTypeList.
 */
package com.calnelor.elephant.image.controller.noauth.process;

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
 * 查询发票类型列表_无需权限校验
 **/
@Service
public class NoAuthGetInvoiceTypeListProcess extends AbstractProcess<GetTicketTypeListRequest, List<TicketTypeConfig>> {

    private static final Logger log = LoggerFactory.getLogger(NoAuthGetInvoiceTypeListProcess.class);


    @Autowired
    private TicketFacade ticketFacade;

    @Override
    protected CommonResponse<List<TicketTypeConfig>> process(GetTicketTypeListRequest request) throws RuntimeException {
        // The tenant is taken from the logged-in user in UserInfoHolder, not from the request, so
        // the request cannot choose which tenant's list is read.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        // The default keeps the lookup working when no page code is sent. A pageCode that
        // ValidatorUtil treats as empty yields the SCAN_DETAIL code, while a code such as "X" is
        // used as given.
        String pageCode = PageCodeEnum.SCAN_DETAIL.getCode();
        if(ValidatorUtil.isNotEmpty(request.getPageCode())){
            pageCode = request.getPageCode();
        }
        List<TicketTypeConfig> invoiceTypeList = ticketFacade.getInvoiceTypeList(authorizedUser.getTenantId(), pageCode);
        return CommonResponse.ok("成功", invoiceTypeList);
    }

}
