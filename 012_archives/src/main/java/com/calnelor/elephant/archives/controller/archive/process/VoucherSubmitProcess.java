/*
 * Submits vouchers. The validated request's archive ids are put into a VoucherStatusAlter, and
 * VoucherService.submit processes it. Its returned string becomes the response message with null
 * data. This uses the same status-change object as sending back, but a different service method,
 * and it returns the service's text instead of true.
 */
package com.calnelor.elephant.archives.controller.archive.process;

import com.calnelor.elephant.archives.client.dto.ArchiveDto;
import com.calnelor.elephant.archives.client.dto.management.VoucherSubmitRequest;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.VoucherStatusAlter;
import com.calnelor.elephant.archives.core.business.management.context.service.VoucherService;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
public class VoucherSubmitProcess extends AbstractProcess<VoucherSubmitRequest,String> {

	private final VoucherService voucherService;

	public VoucherSubmitProcess(VoucherService voucherService) {
		this.voucherService = voucherService;
	}

	@Override
	protected void check(VoucherSubmitRequest request) throws ValidationException {
		// Validation must pass before process streams getArchives, which would throw on a null
		// list.
		ValidateUtils.validate(request);
	}

	@Override
	protected CommonResponse<String> process(VoucherSubmitRequest request) throws RuntimeException {
		// Only the voucher ids are filled; other fields of the status change stay at their
		// defaults.
		VoucherStatusAlter submitStatusChange = new VoucherStatusAlter();
		submitStatusChange.setVoucherIds(request.getArchives().stream().map(ArchiveDto::getId).collect(Collectors.toList()));
		// The service result is a message string rather than a flag.
		String result = voucherService.submit(submitStatusChange);
		// The service text is the message and there is no data, so callers read the outcome from
		// the message.
		return CommonResponse.ok(result,null);
	}
}
