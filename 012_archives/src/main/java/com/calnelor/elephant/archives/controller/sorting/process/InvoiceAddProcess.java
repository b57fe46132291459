/*
 * Adds an invoice to the sorting work: check validates the InvoiceOperateDto with ValidateUtils,
 * and process passes the same DTO to ArchivesSortingFacade.addInvoice and returns a fixed "added
 * successfully" message.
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
public class InvoiceAddProcess extends AbstractProcess<InvoiceOperateDto, Boolean> {

    private final ArchivesSortingFacade archivesSortingFacade;

    public InvoiceAddProcess(ArchivesSortingFacade archivesSortingFacade) {
        this.archivesSortingFacade = archivesSortingFacade;
    }

    @Override
    protected void check(InvoiceOperateDto invoiceOperateDto) throws ValidationException {
        // Constraint checking is delegated entirely to ValidateUtils; this class adds no rules of
        // its own for InvoiceOperateDto.
        ValidateUtils.validate(invoiceOperateDto);
    }

    @Override
    protected CommonResponse<Boolean> process(InvoiceOperateDto invoiceOperateDto) throws RuntimeException {
        archivesSortingFacade.addInvoice(invoiceOperateDto);
        // The success message is returned only after addInvoice completes without an exception,
        // and no Boolean payload is set here.
        return CommonResponse.ok("新增成功!");
    }
}
