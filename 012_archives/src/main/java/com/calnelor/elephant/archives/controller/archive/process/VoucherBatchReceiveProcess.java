/*
 * Receives paper vouchers in bulk from a query request. The validated request is mapped by
 * ArchiveMapper and handed to VoucherService.batchReceivePaper. The string the service returns is
 * sent back as the response message with no data.
 */
package com.calnelor.elephant.archives.controller.archive.process;

import com.calnelor.elephant.archives.client.dto.BaseConditionQueryRequest;
import com.calnelor.elephant.archives.core.business.management.context.service.VoucherService;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.mapper.ArchiveMapper;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

/**
 * 批量接收纸质Process
 */
@Dispatch(isDefault = true)
@Service
public class VoucherBatchReceiveProcess extends AbstractProcess<BaseConditionQueryRequest, String> {

    /**
     * Maps the client query into the form the voucher service accepts.
     */
    private final ArchiveMapper archiveMapper;

    private final VoucherService voucherService;

    public VoucherBatchReceiveProcess(ArchiveMapper archiveMapper, VoucherService voucherService) {
        this.archiveMapper = archiveMapper;
        this.voucherService = voucherService;
    }

    @Override
    protected void check(BaseConditionQueryRequest request) throws ValidationException {
        // Validates the whole request before any mapping or service call.
        ValidateUtils.validate(request);
    }

    @Override
    protected CommonResponse<String> process(BaseConditionQueryRequest request) throws RuntimeException {
        // The mapped request is the only argument; no target directory is involved, unlike batch
        // electronic filing.
        String result = voucherService.batchReceivePaper(archiveMapper.map(request));
        // Result text goes in the message slot and the data slot is null.
        return CommonResponse.ok(result, null);
    }
}
