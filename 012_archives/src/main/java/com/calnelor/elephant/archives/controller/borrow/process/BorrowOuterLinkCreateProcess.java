/*
 * Creates an outer link for one borrow application. After validation, only the request's borrowId
 * is passed to BorrowOuterLinkFacade.createOuterLink. The raw Map it returns is sent back as the
 * response payload.
 */
package com.calnelor.elephant.archives.controller.borrow.process;

import com.calnelor.elephant.archives.client.dto.borrow.BaseBorrowApplyRequest;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.application.borrow.BorrowOuterLinkFacade;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import java.util.Map;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

/**
 * 创建外链
 */
@Dispatch(isDefault = true)
@Service
public class BorrowOuterLinkCreateProcess extends AbstractProcess<BaseBorrowApplyRequest, Map> {

    private final BorrowOuterLinkFacade borrowOuterLinkFacade;

    @Override
    protected void check(BaseBorrowApplyRequest request) throws ValidationException {
        ValidateUtils.validate(request);
    }

    @Override
    protected CommonResponse<Map> process(BaseBorrowApplyRequest request) throws RuntimeException {
        // There is no Either and no null check here, so this method has no failed-response path;
        // any Map, including null, is returned inside an ok response, and only an exception from
        // the facade stops it.
        return CommonResponse.ok("操作成功", this.borrowOuterLinkFacade.createOuterLink(request.getBorrowId()));
    }

    /**
     * Spring injects the facade through this single constructor.
     */
    public BorrowOuterLinkCreateProcess(BorrowOuterLinkFacade borrowOuterLinkFacade) {
        this.borrowOuterLinkFacade = borrowOuterLinkFacade;
    }
}
