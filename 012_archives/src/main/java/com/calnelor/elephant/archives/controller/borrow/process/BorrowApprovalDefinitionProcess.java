/*
 * Looks up the approval process definition for a given process code. The request is validated, and
 * only its processCode is copied into a fresh BaseApprovalContract. That contract goes to
 * BorrowApprovalFacade.getProcessDefinitionApprovals. The vavr Either that comes back is turned
 * into a response: a Left gives a failed response with its message, and a Right gives an ok
 * response whose untyped Object payload is the definition data.
 */
package com.calnelor.elephant.archives.controller.borrow.process;

import com.calnelor.elephant.archives.client.dto.borrow.BorrowApplyApprovalDefinitionProcessRequest;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.BaseApprovalContract;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.application.borrow.BorrowApprovalFacade;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import io.vavr.control.Either;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

/**
 * 借阅申请审批流程定义数据
 */
@Dispatch(isDefault = true)
@Service
public class BorrowApprovalDefinitionProcess extends AbstractProcess<BorrowApplyApprovalDefinitionProcessRequest, Object> {

    private final BorrowApprovalFacade borrowApprovalFacade;

    @Override
    protected void check(BorrowApplyApprovalDefinitionProcessRequest request) throws ValidationException {
        ValidateUtils.validate(request);
    }

    @Override
    protected CommonResponse<Object> process(BorrowApplyApprovalDefinitionProcessRequest request) throws RuntimeException {
        // Only processCode is set on the contract; its other fields keep whatever defaults
        // BaseApprovalContract gives them, so the facade must need nothing else to find the
        // definition.
        BaseApprovalContract progressContract = new BaseApprovalContract();
        progressContract.setProcessCode(request.getProcessCode());
        Either<String, Object> either = this.borrowApprovalFacade.getProcessDefinitionApprovals(progressContract);
        // get() on the Right side returns the facade's value unchanged, and that value is the
        // payload whatever its runtime type.
        return either.isLeft() ? CommonResponse.failed(either.getLeft()) : CommonResponse.ok("操作成功", either.get());
    }

    public BorrowApprovalDefinitionProcess(BorrowApprovalFacade borrowApprovalFacade) {
        this.borrowApprovalFacade = borrowApprovalFacade;
    }
}
