/*
 * Counts vouchers awaiting paper receipt. The query request is mapped by ArchiveMapper and passed
 * to VoucherService.countBeReceivePaper. The resulting String-keyed map of Integer counts is the
 * response data, with an empty message.
 */
package com.calnelor.elephant.archives.controller.archive.process;

import com.calnelor.elephant.archives.client.dto.BaseConditionQueryRequest;
import com.calnelor.elephant.archives.core.business.management.context.service.VoucherService;
import com.calnelor.elephant.archives.mapper.ArchiveMapper;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import java.util.Map;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

/**
 * 统计待接收纸质数量
 */
@Dispatch(isDefault = true)
@Service
public class VoucherCountReceiveProcess extends AbstractProcess<BaseConditionQueryRequest,Map<String,Integer>> {

	/**
	 * Converts the client query before the count call.
	 */
	private final ArchiveMapper archiveMapper;

	private final VoucherService voucherService;

	public VoucherCountReceiveProcess(ArchiveMapper archiveMapper, VoucherService voucherService) {
		this.archiveMapper = archiveMapper;
		this.voucherService = voucherService;
	}


	/**
	 * Nothing is checked, so any request, including one with no conditions, goes to the count.
	 */
	@Override
	protected void check(BaseConditionQueryRequest request) throws ValidationException {
	}

	@Override
	protected CommonResponse<Map<String, Integer>> process(BaseConditionQueryRequest request) throws RuntimeException {
		// The counts map passes through unchanged, paired with an empty message.
		return CommonResponse.ok("", voucherService.countBeReceivePaper(archiveMapper.map(request)));
	}
}
