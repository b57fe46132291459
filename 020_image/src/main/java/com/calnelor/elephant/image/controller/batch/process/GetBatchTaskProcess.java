/*
 * Returns the batch task for the logged-in user. process ignores the request, takes the current
 * user from UserInfoHolder and passes only that user's id to BatchService.selectProcess, whose
 * BatchBean is returned in a success response. No tenant id is passed, so the lookup is keyed by
 * user id alone.
 */
package com.calnelor.elephant.image.controller.batch.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.core.business.application.collect.batch.domain.BatchBean;
import com.calnelor.elephant.image.core.business.application.collect.batch.service.BatchService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class GetBatchTaskProcess extends AbstractProcess<BaseRequest, BatchBean> {

    private static final Logger log = LoggerFactory.getLogger(GetBatchTaskProcess.class);

    private final BatchService batchService;

    @Override
    protected CommonResponse<BatchBean> process(BaseRequest request) throws RuntimeException {
        IAuthorizedUser user = UserInfoHolder.get();
        return CommonResponse.ok("成功",  batchService.selectProcess(user.getId()));
    }

    public GetBatchTaskProcess(BatchService batchService) {
        this.batchService = batchService;
    }
}
