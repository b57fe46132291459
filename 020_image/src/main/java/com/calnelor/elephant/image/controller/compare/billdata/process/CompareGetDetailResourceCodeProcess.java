/*
 * Answers the detail resource codes to show for a bill on a page. check demands a bill code and a
 * page code. process resolves the signed-in user, loads the bill by code within the tenant, and
 * asks one of two sources for the resources, giving it the tenant, page code, scene and bill
 * entity. The image.closeDrools property picks the source: the dictionary facade when true, which
 * is also the default, and the rules engine service when false.
 */
package com.calnelor.elephant.image.controller.compare.billdata.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.GetDetailResourceCodeRequest;
import com.calnelor.elephant.image.core.domain.compare.bill.CompareBaseBillService;
import com.calnelor.elephant.image.core.expand.DroolsService;
import com.calnelor.elephant.image.core.facade.application.config.dictionary.DictionaryFacade;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class CompareGetDetailResourceCodeProcess extends AbstractProcess<GetDetailResourceCodeRequest, List<String>> {

    @Autowired
    private DroolsService droolsService;

    @Autowired
    private CompareBaseBillService baseBillService;

    @Autowired
    private DictionaryFacade dictionaryFacade;

    /**
     * Defaults to true when the property is absent, so the dictionary lookup is used unless
     * image.closeDrools is set to false.
     */
    @Value("${image.closeDrools:true}")
    private boolean closeDrools;

    @Override
    protected void check(GetDetailResourceCodeRequest getDetailResourceCodeRequest) throws ValidationException {
        if (ValidatorUtil.isEmpty(getDetailResourceCodeRequest.getBillCode())) {
            checkEmpty(getDetailResourceCodeRequest.getBillCode(), "billCode不能为空");
        }
        if (ValidatorUtil.isEmpty(getDetailResourceCodeRequest.getPageCode())) {
            checkEmpty(getDetailResourceCodeRequest.getPageCode(), "pageCode不能为空");
        }
    }

    @Override
    protected CommonResponse<List<String>> process(GetDetailResourceCodeRequest request) throws RuntimeException {
        // 从context中获取租户信息
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        // The bill is loaded before the source is chosen, so both branches receive the same
        // entity; it is passed on without a presence test.
        BaseBillEntity baseBillEntity = this.baseBillService.selectBaseBillByCode(authorizedUser.getTenantId(), request.getBillCode());
        // 决策库执行结果
        List<String> resources = new ArrayList<>();
        // The initial empty list is always replaced by the result of one of the two branches.
        if (closeDrools) {
            resources = this.dictionaryFacade.getBillDetailResourceList(authorizedUser.getTenantId(), request.getPageCode(), request.getScene(), baseBillEntity);
        } else {
            resources = this.droolsService.getBillDetailResource(authorizedUser.getTenantId(), request.getPageCode(), request.getScene(), baseBillEntity);
        }
        // The list is answered with an empty message, passed through exactly as the chosen source
        // returned it.
        return CommonResponse.ok("", resources);
    }
}
