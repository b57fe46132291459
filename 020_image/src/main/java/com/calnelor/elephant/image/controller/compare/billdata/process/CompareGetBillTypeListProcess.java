/*
 * Lists the business-object items configured for a page, for the current tenant. check rejects a
 * request without pageCode. process fetches the page's items by tenant id, tenant code and page
 * code, then answers them with the items whose bo code is baseBill removed.
 */
package com.calnelor.elephant.image.controller.compare.billdata.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.GetBillTypeListRequest;
import com.calnelor.elephant.image.core.domain.compare.bill.CompareBaseBillService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.UltPageBoItem;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CompareGetBillTypeListProcess extends AbstractProcess<GetBillTypeListRequest, List<UltPageBoItem>> {

    @Autowired
    private CompareBaseBillService baseBillService;

    @Override
    protected void check(GetBillTypeListRequest req) throws ValidationException {
        super.check(req);
        if(ValidatorUtil.isEmpty(req.getPageCode())){
            throw new ValidationException("页面code【pageCode】不能为空");
        }
    }

    @Override
    protected CommonResponse<List<UltPageBoItem>> process(GetBillTypeListRequest req) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        List<UltPageBoItem> ultPageBoItems = baseBillService.getUltPageBoItemList(authorizedUser.getTenantId(), authorizedUser.getTenantCode(), req.getPageCode());
        // The filter keeps every item except those with bo code "baseBill", e.g. items coded
        // baseBill, A and B leave A and B; an item with a null bo code is kept, because equals is
        // called on the literal.
        ultPageBoItems = ultPageBoItems.stream().filter(r->!"baseBill".equals(r.getBoCode())).collect(Collectors.toList());
        return CommonResponse.ok("成功", ultPageBoItems);
    }
}
