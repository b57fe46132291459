/*
 * Accepts an approval result pushed to the service and forwards it to
 * BorrowApprovalFacade.receiveApprovalCallback. The typed BorrowApplyApprovalResponse is validated
 * first. It is then re-expressed as a generic fastjson JSONObject, because that is the argument
 * type the facade method takes. The facade's vavr Either decides the reply: a Left becomes a
 * failed response, and a Right becomes a success.
 */
package com.calnelor.elephant.archives.controller.borrow.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.archives.client.dto.borrow.BorrowApplyApprovalResponse;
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
 * 接收审批回调结果
 */
@Dispatch(isDefault = true)
@Service
public class BorrowApprovalCallbackProcess extends AbstractProcess<BorrowApplyApprovalResponse, Boolean> {

    private final BorrowApprovalFacade borrowApprovalFacade;

    @Override
    protected void check(BorrowApplyApprovalResponse request) throws ValidationException {
        ValidateUtils.validate(request);
    }

    @Override
    protected CommonResponse<Boolean> process(BorrowApplyApprovalResponse request) throws RuntimeException {
        // Writes the DTO to a JSON string and parses it back into a JSONObject, so the facade
        // receives a map-like view that holds exactly the fields the serializer emits for the
        // request.
        Either<String, Boolean> either = this.borrowApprovalFacade.receiveApprovalCallback(JsonUtils.parseObject(JsonUtils.toJsonString(request), JSONObject.class));
        // The Left string is passed through as the failure message. On Right the Boolean value is
        // ignored and the payload is always true.
        return either.isLeft() ? CommonResponse.failed(either.getLeft()) : CommonResponse.ok("接收成功", true);
    }

    public BorrowApprovalCallbackProcess(BorrowApprovalFacade borrowApprovalFacade) {
        this.borrowApprovalFacade = borrowApprovalFacade;
    }
}
