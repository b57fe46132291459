/*
 * Saves or submits a borrow application and returns the resulting approval contract. The check
 * hook picks a validation group from whether the request already carries a borrowApplyId. The
 * process hook maps the request through BorrowMapper and calls
 * BorrowApprovalFacade.saveOrSubmitBorrowApplyApproval. The BaseApprovalContract it gets back is
 * the response payload.
 */
package com.calnelor.elephant.archives.controller.borrow.process;

import com.calnelor.elephant.archives.client.dto.borrow.BorrowApplySaveRequest;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.BaseApprovalContract;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.business.validation.ValidatorGroup1;
import com.calnelor.elephant.archives.core.business.validation.ValidatorGroup2;
import com.calnelor.elephant.archives.core.facade.application.borrow.BorrowApprovalFacade;
import com.calnelor.elephant.archives.mapper.BorrowMapper;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

/**
 * 借阅申请保存
 */
@Dispatch(isDefault = true)
@Service
public class BorrowApprovalSaveProcess extends AbstractProcess<BorrowApplySaveRequest, BaseApprovalContract> {

    private final BorrowMapper borrowMapper;
    private final BorrowApprovalFacade borrowApprovalFacade;

    @Override
    protected void check(BorrowApplySaveRequest request) throws ValidationException {
        // A request with no borrowApplyId is validated against ValidatorGroup1, and one carrying
        // an id (say 42) against ValidatorGroup2. Because getBorrowApplyId is called here before
        // any validation runs, the request itself must be non-null.
        ValidateUtils.validate(request, null == request.getBorrowApplyId() ? ValidatorGroup1.class : ValidatorGroup2.class);
    }

    @Override
    protected CommonResponse<BaseApprovalContract> process(BorrowApplySaveRequest request) throws RuntimeException {
        // Whether this call saves or submits is decided inside the facade from the mapped data.
        // The contract it returns is wrapped in an ok response without inspection, so a null
        // contract would still count as success.
        BaseApprovalContract progressContract = this.borrowApprovalFacade.saveOrSubmitBorrowApplyApproval(this.borrowMapper.map(request));
        return CommonResponse.ok("操作成功", progressContract);
    }

    /**
     * Spring injects the mapper and the facade through this single constructor, and the final
     * fields are assigned only here.
     */
    public BorrowApprovalSaveProcess(BorrowMapper borrowMapper, BorrowApprovalFacade borrowApprovalFacade) {
        this.borrowMapper = borrowMapper;
        this.borrowApprovalFacade = borrowApprovalFacade;
    }
}
