/*
 * Validates a BPM approval detail request and answers with the approval detail condition that
 * ApprovalUserTaskFacade works out from the request's process instance id and business key. The
 * result is wrapped in an ok CommonResponse with a fixed message.
 */
package com.calnelor.elephant.archives.controller.common.process;

import com.calnelor.elephant.archives.client.dto.BpmApprovalDetailRequest;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.application.approval.ApprovalUserTaskFacade;
import com.calnelor.elephant.archives.core.facade.dto.ApprovalDetailConditionResponse;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
@AllArgsConstructor
public class ApprovalExchangeDetailProcess extends AbstractProcess<BpmApprovalDetailRequest, ApprovalDetailConditionResponse> {
    /**
     * Facade that resolves the detail condition. It is injected through the constructor Lombok
     * generates, as are the final fields of the other classes here.
     */
    private final ApprovalUserTaskFacade approvalUserTaskFacade;

    @Override
    protected void check(BpmApprovalDetailRequest detailRequest) throws ValidationException {
        ValidateUtils.validate(detailRequest);
    }

    @Override
    protected CommonResponse<ApprovalDetailConditionResponse> process(BpmApprovalDetailRequest request) throws RuntimeException {
        // Both ids are passed on unchanged, and whatever the facade returns becomes the response
        // payload.
        return CommonResponse.ok("转换成功", approvalUserTaskFacade.getDetailCondition(request.getProcessInstanceId(), request.getBusinessKey()));
    }
}
