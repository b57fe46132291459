/*
 * Files vouchers electronically in bulk from a query request rather than a list of ids. The
 * validated BatchFilingRequest is mapped by ArchiveMapper and passed with its directory id to
 * VoucherService.batchFilingElectron. The service's returned text becomes the response message.
 */
package com.calnelor.elephant.archives.controller.archive.process;

import com.calnelor.elephant.archives.client.dto.BatchFilingRequest;
import com.calnelor.elephant.archives.core.business.management.context.service.VoucherService;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.mapper.ArchiveMapper;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

/**
 * 批量电子归档提交Process
 */
@Dispatch(isDefault = true)
@Service
public class VoucherBatchFilingProcess extends AbstractProcess<BatchFilingRequest, String> {

    /**
     * Converts the batch request into the argument type batchFilingElectron takes.
     */
    private final ArchiveMapper archiveMapper;

    private final VoucherService voucherService;

    public VoucherBatchFilingProcess(ArchiveMapper archiveMapper, VoucherService voucherService) {
        this.archiveMapper = archiveMapper;
        this.voucherService = voucherService;
    }

    @Override
    protected void check(BatchFilingRequest request) throws ValidationException {
        // Whole-request validation only; no extra check on the directory id is made here.
        ValidateUtils.validate(request);
    }

    @Override
    protected CommonResponse<String> process(BatchFilingRequest request) throws RuntimeException {
        // The directory id is read from the original request, not from the mapped one.
        String result = voucherService.batchFilingElectron(archiveMapper.map(request), request.getDirectoryId());
        // The outcome text is the message and the data is null, so callers read the result from
        // the message.
        return CommonResponse.ok(result, null);
    }
}
