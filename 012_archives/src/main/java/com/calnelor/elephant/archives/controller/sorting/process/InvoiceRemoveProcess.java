/*
 * Removes an invoice from the sorting work, mirroring the add process: ValidateUtils checks the
 * InvoiceOperateDto, ArchivesSortingFacade.removeInvoice receives the whole DTO, and a fixed
 * "removed successfully" message is returned.
 */
package com.calnelor.elephant.archives.controller.sorting.process;

import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.application.sorting.ArchivesSortingFacade;
import com.calnelor.elephant.archives.core.facade.dto.sort.InvoiceOperateDto;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
public class InvoiceRemoveProcess extends AbstractProcess<InvoiceOperateDto, Boolean> {

    private final ArchivesSortingFacade archivesSortingFacade;

    public InvoiceRemoveProcess(ArchivesSortingFacade archivesSortingFacade) {
        this.archivesSortingFacade = archivesSortingFacade;
    }

    @Override
    protected void check(InvoiceOperateDto invoiceOperateDto) throws ValidationException {
        // Same DTO type and same validation as the add process, so a change to the
        // InvoiceOperateDto constraints affects both operations.
        ValidateUtils.validate(invoiceOperateDto);
    }

    @Override
    protected CommonResponse<Boolean> process(InvoiceOperateDto invoiceOperateDto) throws RuntimeException {
        archivesSortingFacade.removeInvoice(invoiceOperateDto);
        // Returned only when removeInvoice finishes without throwing.
        return CommonResponse.ok("移除成功!");
    }
}
