/*
 * Registers borrowed material as lent out. The request is validated and converted by BorrowMapper,
 * then passed to BorrowMaterialRecordFacade.lend. The Either result becomes a failed response
 * carrying the Left message, or a success with payload true. It mirrors the return registration
 * process, which takes the same request type and calls giveBack instead.
 */
package com.calnelor.elephant.archives.controller.borrow.process;

import com.calnelor.elephant.archives.client.dto.borrow.BorrowMaterialRegistrationRequest;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.application.borrow.BorrowMaterialRecordFacade;
import com.calnelor.elephant.archives.mapper.BorrowMapper;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import io.vavr.control.Either;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

/**
 *借出登记
 */
@Dispatch(isDefault = true)
@Service
public class BorrowMaterialLendProcess extends AbstractProcess<BorrowMaterialRegistrationRequest, Boolean> {

    private final BorrowMaterialRecordFacade borrowMaterialRecordFacade;
    private final BorrowMapper borrowMapper;

    @Override
    protected void check(BorrowMaterialRegistrationRequest request) throws ValidationException {
        ValidateUtils.validate(request);
    }

    @Override
    protected CommonResponse<Boolean> process(BorrowMaterialRegistrationRequest request) throws RuntimeException {
        // The mapped object is the same kind the return process builds; only the choice of lend
        // over giveBack separates the two operations.
        Either<String, Integer> either = this.borrowMaterialRecordFacade.lend(this.borrowMapper.map(request));
        // On Right the Integer count is ignored and the constant true is returned, so callers
        // cannot tell how many records the lend touched.
        return either.isLeft() ? CommonResponse.failed(either.getLeft()) : CommonResponse.ok("借出登记成功", true);
    }

    public BorrowMaterialLendProcess(BorrowMaterialRecordFacade borrowMaterialRecordFacade, BorrowMapper borrowMapper) {
        this.borrowMaterialRecordFacade = borrowMaterialRecordFacade;
        this.borrowMapper = borrowMapper;
    }
}
