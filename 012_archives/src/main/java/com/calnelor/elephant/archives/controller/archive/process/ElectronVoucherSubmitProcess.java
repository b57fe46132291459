/*
 * Submits vouchers for electronic filing into a target directory. check validates the request and
 * requires a directory id. process then collects the archive ids and passes them with that
 * directory to VoucherService.submitElectronFiling, returning a fixed success message.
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
 * 凭证档案电子归档提交Process
 */
@Service
public class ElectronVoucherSubmitProcess extends AbstractProcess<ArchiveRequest,String> {

	private final VoucherService voucherService;

	public ElectronVoucherSubmitProcess(VoucherService voucherService) {
		this.voucherService = voucherService;
	}

	@Override
	protected void check(ArchiveRequest baseRequest) throws ValidationException {
		ValidateUtils.validate(baseRequest);
		// A null directory id is rejected with this message before process runs, since
		// submitElectronFiling receives it as the filing target.
		ValidateUtils.checkNotNull(baseRequest.getDirectoryId(),"电子归档目录不能为空");
	}

	@Override
	protected CommonResponse<String> process(ArchiveRequest request) throws RuntimeException {
		// Ids follow the order of the archives list; nothing from the service call is returned,
		// only the fixed message.
		voucherService.submitElectronFiling(request.getArchives().stream().map(ArchiveDto::getId).collect(Collectors.toList()),request.getDirectoryId());
		return CommonResponse.ok("归档成功");
	}
}
