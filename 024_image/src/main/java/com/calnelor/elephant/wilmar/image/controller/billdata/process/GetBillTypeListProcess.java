/*
 * Lists the business-object items for a page in the current tenant, dropping the generic baseBill
 * entry. check requires pageCode. process asks BaseBillService for the page's items by tenant id,
 * tenant code and page code, then filters the result.
 */
package com.calnelor.elephant.wilmar.image.controller.billdata.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.GetBillTypeListRequest;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.UltPageBoItem;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 获取所有单据及类型
 */
@Service
public class GetBillTypeListProcess extends AbstractProcess<GetBillTypeListRequest, List<UltPageBoItem>>{

    @Autowired
    private BaseBillService baseBillService;

    @Override
    protected void check(GetBillTypeListRequest request) throws ValidationException {
        super.check(request);
        // An empty pageCode is refused here because it is the only request value used for the item
        // lookup.
        if(ValidatorUtil.isEmpty(request.getPageCode())){
            throw new ValidationException("\u9875\u9762code\u3010pageCode\u3011\u4e0d\u80fd\u4e3a\u7a7a");
        }
    }

    @Override
    protected CommonResponse<List<UltPageBoItem>> process(GetBillTypeListRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();

        List<UltPageBoItem> ultPageBoItems = baseBillService.getUltPageBoItemList(authorizedUser.getTenantId(),
                authorizedUser.getTenantCode(), request.getPageCode());

        // Items whose boCode is "baseBill" are removed, so only specific bill types remain. The
        // filter builds a new list, and an empty result is still returned as success.
        ultPageBoItems = ultPageBoItems.stream().filter(r -> !"baseBill".equals(r.getBoCode())).collect(Collectors.toList());
        return CommonResponse.ok("\u6210\u529f", ultPageBoItems);

    }
}
