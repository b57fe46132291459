/*
 * Returns the page business-object items for a page code within the logged-in user's tenant. check
 * requires pageCode, and process fetches the items for that tenant id, tenant code and page code.
 * It then drops the items whose bo code is "ticket" or "ticketElse" and returns the rest.
 */
package com.calnelor.elephant.wilmar.image.controller.ticket.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.GetTicketTypeListRequest;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.UltPageBoItem;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GetTicketTypeListProcess extends AbstractProcess<GetTicketTypeListRequest,List<UltPageBoItem>> {

    @Autowired
    private TicketService ticketService;

    @Override
    protected void check(GetTicketTypeListRequest request) throws ValidationException {
        super.check(request);

        // pageCode is the only request field checked here, and it is passed straight into the
        // lookup below.
        if(ValidatorUtil.isEmpty(request.getPageCode())){
            throw new ValidationException("页面code【pageCode】不能为空");
        }
    }

    @Override
    protected CommonResponse<List<UltPageBoItem>> process(GetTicketTypeListRequest request) throws RuntimeException {
        // A missing user is raised as a ValidationException rather than a failed response, so no
        // lookup runs without a tenant.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if(null == authorizedUser){
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        // The exclusion is an exact match on the bo code. An item with a null bo code passes the
        // filter, and an empty list from the service yields an empty successful response.
        List<UltPageBoItem> ultPageBoItems = ticketService.getUltPageBoItemList(authorizedUser.getTenantId(),
                authorizedUser.getTenantCode(),request.getPageCode());
        //过滤无关bo code
        ultPageBoItems = ultPageBoItems.stream()
                .filter(r -> !"ticket".equals(r.getBoCode()) &&
                        !"ticketElse".equals(r.getBoCode())).collect(Collectors.toList());
        return CommonResponse.ok("成功", ultPageBoItems);
    }

}
