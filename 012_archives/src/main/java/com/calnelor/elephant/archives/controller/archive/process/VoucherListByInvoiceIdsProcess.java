/*
 * Looks up vouchers linked to a set of invoice ids. check tests the id list, then process passes
 * the ids to VoucherService.listVoucherByInvoiceId. The voucher list comes back as data with the
 * message "ok".
 */
package com.calnelor.elephant.archives.controller.archive.process;

import com.calnelor.elephant.archives.core.business.management.context.service.VoucherService;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.request.BatchRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephantarchives.entity.BaseVoucher;

import java.util.List;

import javax.validation.ValidationException;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * 通过发票id查询凭证
 */
@Dispatch(isDefault = true)
@Service
public class VoucherListByInvoiceIdsProcess extends AbstractProcess<BatchRequest, List<BaseVoucher>> {

	private final VoucherService voucherService;

	public VoucherListByInvoiceIdsProcess(VoucherService voucherService) {
		this.voucherService = voucherService;
	}

	@Override
	protected void check(BatchRequest request) throws ValidationException {
		// CollectionUtils.isEmpty is true for both a null and an empty list, and that boolean goes
		// to ValidateUtils.checkArgument together with the message shown.
		ValidateUtils.checkArgument(CollectionUtils.isEmpty(request.getIds()),"请先勾选发票!");
	}

	@Override
	protected CommonResponse<List<BaseVoucher>> process(BatchRequest request) throws RuntimeException {
		// The ids are forwarded as given, duplicates included, and the service's list is returned
		// unchanged.
		return CommonResponse.ok("ok",voucherService.listVoucherByInvoiceId(request.getIds()));
	}

}
