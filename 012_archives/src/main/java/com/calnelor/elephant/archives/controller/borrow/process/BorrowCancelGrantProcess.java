/*
 * Cancels several existing borrow grants in one call. The validated request's ids are converted by
 * CommonTools.getLongs into the id list of a new BorrowCancelResourceEntity. That entity is passed
 * to BorrowGrantFacade.cancel. The Either from the facade picks the response: a Left gives a
 * failed response with its message, and a Right gives a success.
 */
package com.calnelor.elephant.archives.controller.borrow.process;

import com.calnelor.elephant.archives.client.dto.borrow.BorrowCancelGrantRequest;
import com.calnelor.elephant.archives.core.business.entity.BorrowCancelResourceEntity;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.application.borrow.BorrowGrantFacade;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import io.vavr.control.Either;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

/**
 * 多条取消已被授权
 */
@Dispatch(isDefault = true)
@Service
public class BorrowCancelGrantProcess extends AbstractProcess<BorrowCancelGrantRequest, Boolean> {

    private final BorrowGrantFacade borrowGrantFacade;

    @Override
    protected void check(BorrowCancelGrantRequest request) throws ValidationException {
        ValidateUtils.validate(request);
    }

    @Override
    protected CommonResponse<Boolean> process(BorrowCancelGrantRequest request) throws RuntimeException {
        BorrowCancelResourceEntity cancelRequest = new BorrowCancelResourceEntity();
        // Only the ids are set on the cancel entity, and they pass through getLongs first, so the
        // facade receives them in the form setIds takes rather than as they appear in the request.
        cancelRequest.setIds(CommonTools.getLongs(request.getIds()));
        Either<String, Integer> either = this.borrowGrantFacade.cancel(cancelRequest);
        // The Right side carries an Integer that is dropped; callers get only true, not how many
        // grants were cancelled.
        return either.isLeft() ? CommonResponse.failed(either.getLeft()) : CommonResponse.ok("取消授权成功", true);
    }

    public BorrowCancelGrantProcess(BorrowGrantFacade borrowGrantFacade) {
        this.borrowGrantFacade = borrowGrantFacade;
    }
}
