/*
 * Recovers a borrow application id from the values carried by an outer link. The validated
 * request's secure and bId values both go to BorrowOuterLinkFacade.decryptBorrowId. The Long it
 * returns is the response payload.
 */
package com.calnelor.elephant.archives.controller.borrow.process;

import com.calnelor.elephant.archives.client.dto.borrow.BorrowApplyDecryptRequest;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.application.borrow.BorrowOuterLinkFacade;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

/**
 * 解密外链中的借阅单据ID
 */
@Dispatch(isDefault = true)
@Service
public class BorrowOuterLinkDecryptProcess extends AbstractProcess<BorrowApplyDecryptRequest, Long> {

    private final BorrowOuterLinkFacade borrowOuterLinkFacade;

    @Override
    protected void check(BorrowApplyDecryptRequest request) throws ValidationException {
        ValidateUtils.validate(request);
    }

    @Override
    protected CommonResponse<Long> process(BorrowApplyDecryptRequest request) throws RuntimeException {
        // Both request values are passed in the order secure, then bId. The decrypted id is
        // wrapped in ok without inspection, so a null result still comes back as a success, and
        // failures surface only as exceptions from the facade.
        return CommonResponse.ok("操作成功", this.borrowOuterLinkFacade.decryptBorrowId(request.getSecure(), request.getBId()));
    }

    /**
     * Spring injects the facade through this single constructor.
     */
    public BorrowOuterLinkDecryptProcess(BorrowOuterLinkFacade borrowOuterLinkFacade) {
        this.borrowOuterLinkFacade = borrowOuterLinkFacade;
    }
}
