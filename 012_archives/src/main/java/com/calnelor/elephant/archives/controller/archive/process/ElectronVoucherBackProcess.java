/*
 * Returns vouchers from electronic filing. After the request passes ValidateUtils.validate, the
 * ids of its archives are collected and sent with the back reason to
 * VoucherService.backElectronFiling, and a fixed success message is returned with no data.
 */
package com.calnelor.elephant.archives.controller.archive.process;

import com.calnelor.elephant.archives.client.dto.ArchiveDto;
import com.calnelor.elephant.archives.client.dto.management.ArchiveRequest;
import com.calnelor.elephant.archives.core.business.management.context.service.VoucherService;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

/**
 * 凭证档案电子归档退回Process
 */
@Service
public class ElectronVoucherBackProcess extends AbstractProcess<ArchiveRequest,String> {

	private final VoucherService voucherService;

	public ElectronVoucherBackProcess(VoucherService voucherService) {
		this.voucherService = voucherService;
	}

	@Override
	protected void check(ArchiveRequest baseRequest) throws ValidationException {
		// Only whole-request validation runs; no directory id is required, unlike electronic
		// submission.
		ValidateUtils.validate(baseRequest);
	}

	@Override
	protected CommonResponse<String> process(ArchiveRequest request) throws RuntimeException {
		// Each ArchiveDto gives its id in list order; getArchives is streamed directly, so it must
		// not be null.
		voucherService.backElectronFiling(request.getArchives().stream().map(ArchiveDto::getId).collect(Collectors.toList()),request.getBackReason());
		return CommonResponse.ok("退回成功");
	}
}
