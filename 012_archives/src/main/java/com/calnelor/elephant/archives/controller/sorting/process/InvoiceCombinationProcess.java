/*
 * Combines several invoice, image and attachment records into one group: the IdsRequest is
 * validated with ValidateUtils, then only its id list is given to
 * ArchivesSortingFacade.combination, and a fixed success message is returned.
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
 * 组合发票/影像/附件
 */

@Dispatch(isDefault = true)
@Service
public class InvoiceCombinationProcess extends AbstractProcess<IdsRequest, Boolean> {

    private final ArchivesSortingFacade archivesSortingFacade;

    public InvoiceCombinationProcess(ArchivesSortingFacade archivesSortingFacade) {
        this.archivesSortingFacade = archivesSortingFacade;
    }

    @Override
    protected void check(IdsRequest idsRequest) throws ValidationException {
        ValidateUtils.validate(idsRequest);
    }

    @Override
    protected CommonResponse<Boolean> process(IdsRequest idsRequest) throws RuntimeException {
        // Only the ids are forwarded, so any other field of IdsRequest plays no part in this step,
        // and the process itself sets no minimum on how many ids are combined; an exception from
        // combination propagates in place of the success message.
        archivesSortingFacade.combination(idsRequest.getIds());
        return CommonResponse.ok("组合成功!");
    }
}
