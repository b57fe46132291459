/*
 * Serves attachment archive queries by passing each request to the shared ArchiveProcess with the
 * ATTACHMENT type. That helper maps the request, picks the service for that type and wraps the
 * service's list in a page.
 */
package com.calnelor.elephant.archives.controller.archive.process;

import com.calnelor.elephant.archives.client.dto.BaseConditionQueryRequest;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.ultraman.oqsengine.sdk.vo.Page;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

/**
 * 附件档案查询Process
 */
@Dispatch(isDefault = true)
@Service
public class ArchiveGetAttachmentProcess extends AbstractProcess<BaseConditionQueryRequest,Page> {

	/**
	 * Shared query helper from the constructor; the bill, ticket, volume and voucher query
	 * processes use the same one.
	 */
	private final ArchiveProcess archiveProcess;

	public ArchiveGetAttachmentProcess(ArchiveProcess archiveProcess) {
		this.archiveProcess = archiveProcess;
	}

	/**
	 * No checks run here, so the request reaches ArchiveProcess as received, where page size and
	 * page number must be non-null.
	 */
	@Override
	protected void check(BaseConditionQueryRequest baseRequest) throws ValidationException {

	}

	@Override
	protected CommonResponse<Page> process(BaseConditionQueryRequest baseRequest) throws RuntimeException {
		return archiveProcess.process(baseRequest, ArchivesTypeEnum.ATTACHMENT);
	}
}
