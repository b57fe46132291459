/*
 * Submits a bill archive: the BillArchiveSubmitDto is validated, given to the bill sort facade's
 * submit, and answered with a fixed message.
 */
package com.calnelor.elephant.archives.controller.sorting.process;

import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.application.sorting.BillSortFacade;
import com.calnelor.elephant.archives.core.facade.dto.sort.BillArchiveSubmitDto;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
@RequiredArgsConstructor
public class BillArchiveSubmitProcess extends AbstractProcess<BillArchiveSubmitDto, Boolean> {

    /**
     * Provided by the Lombok required-args constructor; it is the only state this class keeps.
     */
    private final BillSortFacade billSortFacade;

    @Override
    protected void check(BillArchiveSubmitDto request) throws ValidationException {
        ValidateUtils.validate(request);
    }

    @Override
    protected CommonResponse<Boolean> process(BillArchiveSubmitDto request) throws RuntimeException {
        // Unlike the archive remove process, no facade result is wrapped here; only a thrown
        // exception signals that submit failed.
        billSortFacade.submit(request);
        return CommonResponse.ok("凭证提交成功!");
    }
}
