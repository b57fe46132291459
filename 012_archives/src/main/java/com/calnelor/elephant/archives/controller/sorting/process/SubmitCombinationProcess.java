/*
 * Submits a combination of invoices, images and attachments: the IdsRequest is validated with
 * ValidateUtils, its id list goes to ArchivesSortingFacade.submit, and a fixed "submitted
 * successfully" message comes back.
 */
package com.calnelor.elephant.archives.controller.sorting.process;

import com.calnelor.elephant.archives.client.dto.IdsRequest;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.application.sorting.ArchivesSortingFacade;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

/**
 * 提交组合发票/影像/附件
 */

@Dispatch(isDefault = true)
@Service
public class SubmitCombinationProcess extends AbstractProcess<IdsRequest, Boolean> {

    private final ArchivesSortingFacade archivesSortingFacade;

    public SubmitCombinationProcess(ArchivesSortingFacade archivesSortingFacade) {
        this.archivesSortingFacade = archivesSortingFacade;
    }

    @Override
    protected void check(IdsRequest idsRequest) throws ValidationException {
        ValidateUtils.validate(idsRequest);
    }

    @Override
    protected CommonResponse<Boolean> process(IdsRequest idsRequest) throws RuntimeException {
        // Takes the same IdsRequest shape as the combination process but calls submit instead of
        // combination; only getIds() is passed on, and a failure in submit propagates as an
        // exception rather than this message.
        archivesSortingFacade.submit(idsRequest.getIds());
        return CommonResponse.ok("提交成功!");
    }
}
