/*
 * Records a grant for a borrow application. The request is validated, converted by BorrowMapper,
 * and passed to BorrowGrantFacade.create. A success response with payload true is then returned.
 */
package com.calnelor.elephant.archives.controller.borrow.process;

import com.calnelor.elephant.archives.client.dto.borrow.BorrowGrantRequest;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.application.borrow.BorrowGrantFacade;
import com.calnelor.elephant.archives.mapper.BorrowMapper;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

/**
 * 借阅申请授权登记
 */
@Dispatch(isDefault = true)
@Service
public class BorrowGrantProcess extends AbstractProcess<BorrowGrantRequest, Boolean> {

    private final BorrowGrantFacade borrowGrantFacade;
    private final BorrowMapper borrowMapper;

    @Override
    protected void check(BorrowGrantRequest request) throws ValidationException {
        ValidateUtils.validate(request);
    }

    @Override
    protected CommonResponse<Boolean> process(BorrowGrantRequest request) throws RuntimeException {
        // Whatever create returns is not used. Nothing is checked after the call, so the method
        // reports success unless create throws.
        this.borrowGrantFacade.create(this.borrowMapper.map(request));
        return CommonResponse.ok("授权成功", true);
    }

    /**
     * Spring injects the facade and the mapper through this single constructor; both are final.
     */
    public BorrowGrantProcess(BorrowGrantFacade borrowGrantFacade, BorrowMapper borrowMapper) {
        this.borrowGrantFacade = borrowGrantFacade;
        this.borrowMapper = borrowMapper;
    }
}
