/*
 * Returns the resource codes for a bill list page, based on the page code and a bill status, for
 * the current tenant. The closeDrools setting picks the source: by default a dictionary lookup on
 * a bill entity that carries only the status, otherwise the Drools service given the status
 * directly. No bill is loaded, because list pages are evaluated by status alone.
 */
package com.calnelor.elephant.image.controller.billdata.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.GetListResourceCodeRequest;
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
public class GetListResourceCodeProcess extends AbstractProcess<GetListResourceCodeRequest, List<String>> {

    /**
     * Rule-engine source, used only when closeDrools is false.
     */
    @Autowired
    private DroolsService droolsService;

    /**
     * Dictionary source, used while closeDrools is true, which is the default.
     */
    @Autowired
    private DictionaryFacade dictionaryFacade;

    /**
     * Defaults to true, so the dictionary path is taken unless the property is set to false.
     */
    @Value("${image.closeDrools:true}")
    private boolean closeDrools;

    /**
     * pageCode and billDataStatus are both required, because every path in process depends on the
     * status.
     */
    @Override
    protected void check(GetListResourceCodeRequest request) throws ValidationException {
        if (ValidatorUtil.isEmpty(request.getPageCode())) {
            checkEmpty(request.getPageCode(), "pageCode不能为空");
        }
        if (ValidatorUtil.isEmpty(request.getBillDataStatus())) {
            checkEmpty(request.getBillDataStatus(), "billDataStatus不能为空");
        }
    }

    /**
     * Requires a logged-in user, because both sources are queried per tenant.
     */
    @Override
    protected CommonResponse<List<String>> process(GetListResourceCodeRequest request) throws RuntimeException {
        // 从context中获取租户信息
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        // 决策库执行结果
        List<String> resources = new ArrayList<>();
        // The string status becomes an Integer, so "2" becomes 2. Text that is not numeric makes
        // Integer.valueOf throw NumberFormatException.
        Integer billDataStatus = ValidatorUtil.isEmpty(request.getBillDataStatus()) ? null : Integer.valueOf(request.getBillDataStatus());
        if (closeDrools) {
            // A bare entity stands in for a real bill. Only its status is set, so the dictionary
            // evaluates list rules on the status alone.
            BaseBillEntity billEntity = new BaseBillEntity();
            billEntity.setBillDataStatus(billDataStatus);
            // The scene argument is null on this path, unlike the detail lookup, which forwards
            // the request's scene.
            resources = this.dictionaryFacade.getBillListResourceList(authorizedUser.getTenantId(), request.getPageCode(), null,  billEntity);
        } else {
            // The Drools variant takes the status directly rather than a bill entity.
            resources = this.droolsService.getBillListResource(authorizedUser.getTenantId(), request.getPageCode(), billDataStatus);
        }
        // The chosen source's list is returned with an empty message.
        return CommonResponse.ok("", resources);
    }
}
