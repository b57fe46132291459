/*
 * Runs the common archive page query. The client request is mapped to a ConditionQueryRequest,
 * ArchiveContext picks the service for the given archive type, and that service's list is wrapped
 * in a Page. The per-type query processes call this and differ only in the type they pass.
 */
package com.calnelor.elephant.archives.controller.archive.process;

import com.calnelor.elephant.archives.client.dto.BaseConditionQueryRequest;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.management.context.service.AbstractArchiveService;
import com.calnelor.elephant.archives.core.business.management.context.service.ArchiveContext;
import com.calnelor.elephant.archives.mapper.ArchiveMapper;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.ultraman.oqsengine.sdk.vo.Page;
import com.calnelor.ultraman.oqsengine.sdk.vo.Summary;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import org.springframework.stereotype.Service;

/**
 * 档案查询公共Process，按档案类型选择对应服务分页查询
 */
@Service
public class ArchiveProcess {

	private final ArchiveMapper archiveMapper;

	private final ArchiveContext archiveContext;

	public ArchiveProcess(ArchiveMapper archiveMapper, ArchiveContext archiveContext) {
		this.archiveMapper = archiveMapper;
		this.archiveContext = archiveContext;
	}

	protected CommonResponse<Page> process(BaseConditionQueryRequest baseRequest,
			ArchivesTypeEnum typeEnum){
		// Mapping comes first because the chosen service takes the mapped request, not the client
		// one.
		ConditionQueryRequest request = archiveMapper.map(baseRequest);
		AbstractArchiveService archiveService = archiveContext.choose(typeEnum);
		// The Summary is new and not filled from the query. Page size and page number are unboxed
		// with intValue, so a null in either throws NullPointerException; they are passed size
		// before number.
		Page page = new Page(archiveService.listArchive(request), new Summary(), baseRequest.getPageSize().intValue(),
				baseRequest.getPageNo().intValue());
		// Empty message, with the page as the response data.
		return CommonResponse.ok("", page);
	}

}
