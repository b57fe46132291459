/*
 * Receives the list of pending approvers for a borrow application and forwards it to
 * BorrowApprovalFacade.receivePendingApproval. It follows the same pattern as the approval-result
 * callback. The validated BorrowPendingApprovalRequest is serialized and reparsed into a fastjson
 * JSONObject for the facade. The facade's Either then chooses between a failed response and a
 * success.
 */
package com.calnelor.elephant.archives.controller.borrow.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.archives.client.dto.borrow.BorrowPendingApprovalRequest;
import com.calnelor.elephant.archives.core.business.util.JsonUtils;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.application.borrow.BorrowApprovalFacade;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import io.vavr.control.Either;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

/**
 * 接收审批待办人员
 */
@Dispatch(isDefault = true)
@Service
public class BorrowApprovalPendingCallbackProcess extends AbstractProcess<BorrowPendingApprovalRequest, Boolean> {

    private final BorrowApprovalFacade borrowApprovalFacade;

    @Override
    protected void check(BorrowPendingApprovalRequest request) throws ValidationException {
        ValidateUtils.validate(request);
    }

    @Override
    protected CommonResponse<Boolean> process(BorrowPendingApprovalRequest request) throws RuntimeException {
        // The JSON string round trip turns the typed request into the JSONObject form the facade
        // takes; a field the serializer skips will not reach the facade.
        Either<String, Boolean> either = this.borrowApprovalFacade.receivePendingApproval(JsonUtils.parseObject(JsonUtils.toJsonString(request), JSONObject.class));
        // A Left message becomes the failure text. Any Right value is discarded, and the success
        // payload is the constant true.
        return either.isLeft() ? CommonResponse.failed(either.getLeft()) : CommonResponse.ok("处理成功", true);
    }

    public BorrowApprovalPendingCallbackProcess(BorrowApprovalFacade borrowApprovalFacade) {
        this.borrowApprovalFacade = borrowApprovalFacade;
    }
}
