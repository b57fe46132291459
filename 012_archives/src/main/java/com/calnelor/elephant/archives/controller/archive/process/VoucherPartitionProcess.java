/*
 * Sends vouchers back. After validation, the ids of the request's archives are placed in a new
 * VoucherStatusAlter, and VoucherService.back applies it. The response carries true with a fixed
 * message. Only the voucher id list of the status change is set here.
 */
package com.calnelor.elephant.archives.controller.archive.process;

import com.calnelor.elephant.archives.client.dto.ArchiveDto;
import com.calnelor.elephant.archives.client.dto.management.ArchiveRequest;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.VoucherStatusAlter;
import com.calnelor.elephant.archives.core.business.management.context.service.VoucherService;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

/**
 * 凭证退回Process
 */
@Dispatch(isDefault = true)
@Service
public class VoucherPartitionProcess extends AbstractProcess<ArchiveRequest,Boolean> {

	private final VoucherService voucherService;

	public VoucherPartitionProcess(VoucherService voucherService) {
		this.voucherService = voucherService;
	}

	@Override
	protected void check(ArchiveRequest request) throws ValidationException {
		// Whole-request validation runs before the archives list is streamed in process.
		ValidateUtils.validate(request);
	}

	@Override
	protected CommonResponse<Boolean> process(ArchiveRequest request) throws RuntimeException {
		// Built fresh for each call, so no state carries over between requests.
		VoucherStatusAlter voucherStatusAlter = new VoucherStatusAlter();
		// Ids keep the order of the archives list; a null list would throw here.
		voucherStatusAlter.setVoucherIds(request.getArchives().stream().map(ArchiveDto::getId).collect(Collectors.toList()));
		// No value is taken from back; once it returns without throwing, the response reports
		// true.
		voucherService.back(voucherStatusAlter);
		return CommonResponse.ok("退回成功",true);
	}
}
