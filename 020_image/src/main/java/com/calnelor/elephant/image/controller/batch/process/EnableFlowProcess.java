/*
 * Enables a batch flow for the logged-in user. process ignores the request body, reads the current
 * user from UserInfoHolder, packs that user's tenant id and user id into an EnableFlowContext, and
 * returns the Boolean from BatchService.enable wrapped in a success response.
 */
package com.calnelor.elephant.image.controller.batch.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.core.business.application.collect.batch.domain.EnableFlowContext;
import com.calnelor.elephant.image.core.business.application.collect.batch.service.BatchService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class EnableFlowProcess extends AbstractProcess<BaseRequest, Boolean> {

    private static final Logger log = LoggerFactory.getLogger(EnableFlowProcess.class);

    private final BatchService batchService;

    @Override
    protected CommonResponse<Boolean> process(BaseRequest request) throws RuntimeException {
        IAuthorizedUser user = UserInfoHolder.get();

        // The context carries only the tenant id and user id, so any other EnableFlowContext
        // fields stay unset when it reaches BatchService.
        EnableFlowContext context = new EnableFlowContext().setTenantId(user.getTenantId()).setUserId(user.getId());

        return CommonResponse.ok("成功", batchService.enable(context));
    }

    public EnableFlowProcess(BatchService batchService) {
        this.batchService = batchService;
    }
}
