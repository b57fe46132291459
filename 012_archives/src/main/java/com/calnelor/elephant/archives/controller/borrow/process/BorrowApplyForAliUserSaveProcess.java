/*
 * Saves a borrow application through BorrowApprovalFacade as a Spring service bean. The check hook
 * runs ValidateUtils over the incoming BorrowApplyForAliUserRequest. The process hook converts the
 * request with BorrowMapper and passes the result to saveBorrowApplyForAliUser. The Long id that
 * call returns becomes the response payload.
 */
package com.calnelor.elephant.archives.controller.borrow.process;

import com.calnelor.elephant.archives.client.dto.borrow.BorrowApplyForAliUserRequest;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.application.borrow.BorrowApprovalFacade;
import com.calnelor.elephant.archives.mapper.BorrowMapper;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

/**
 * 借阅申请(代借阅)保存
 */
@Dispatch(isDefault = true)
@Service
public class BorrowApplyForAliUserSaveProcess extends AbstractProcess<BorrowApplyForAliUserRequest, Long> {

    private final BorrowMapper borrowMapper;
    private final BorrowApprovalFacade borrowApprovalFacade;

    @Override
    protected void check(BorrowApplyForAliUserRequest request) throws ValidationException {
        ValidateUtils.validate(request);
    }

    @Override
    protected CommonResponse<Long> process(BorrowApplyForAliUserRequest request) throws RuntimeException {
        // The facade's id goes into the ok response unchanged and no null check is made, so a null
        // id would still come back as a success; errors reach the caller only if the facade
        // throws.
        Long borrowId = this.borrowApprovalFacade.saveBorrowApplyForAliUser(this.borrowMapper.map(request));
        return CommonResponse.ok("操作成功", borrowId);
    }

    /**
     * Spring injects both collaborators through this single constructor, and the final fields are
     * set only here.
     */
    public BorrowApplyForAliUserSaveProcess(BorrowMapper borrowMapper, BorrowApprovalFacade borrowApprovalFacade) {
        this.borrowMapper = borrowMapper;
        this.borrowApprovalFacade = borrowApprovalFacade;
    }
}
