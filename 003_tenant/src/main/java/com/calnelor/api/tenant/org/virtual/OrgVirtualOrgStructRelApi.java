/*
 * Declares the HTTP contract for the relation between virtual organizations and
 * organization-structure entries within a tenant. It has a GET that pages related entries and a
 * POST that creates relations and answers with a Boolean. The paging call spreads the fields of
 * its query object into request parameters through `@SpringQueryMap` and adds paging parameters
 * from `Pageable`.
 */
package com.calnelor.api.tenant.org.virtual;

import com.calnelor.api.common.Uri;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.OrgVirtualOrgStructRelModel;
import com.calnelor.domain.orgVirtual.OrgVirtualOrgStructDTO;

import org.springframework.cloud.openfeign.SpringQueryMap;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

public interface OrgVirtualOrgStructRelApi {

	/**
	 * URL templates for the mappings below; each is built on `PREFIX`, so moving `PREFIX` moves
	 * every route.
	 */
	interface Path extends Uri {
		/**
		 * With no properties set, the placeholders resolve to "/api/{tenantKey}", because the
		 * version placeholder defaults to an empty string.
		 */
		String CUSTOM_PATH_PREFIX = "${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}";
		String PREFIX = CUSTOM_PATH_PREFIX + "/orgvirtual-orgstructs";
		/**
		 * `PAGE` is `PREFIX` itself, and the relate POST uses a separate "/relate" segment, so
		 * each template has one mapped method.
		 */
		String PAGE = PREFIX;
		String RELATE = PREFIX + "/relate";
		String BATCH_EXPORT = PREFIX + "/orgvirtual-orgstructs/export";
		String IMPORT = PREFIX + "/orgvirtual-orgstructs/import";
	}

	/**
	 * 业务组织关联的行政组织分页列表.
	 */
	@ResponseBody
	@RequestMapping(name = "业务组织关联的行政组织分页列表", value = Path.PAGE, method = RequestMethod.GET)
	<T extends OrgVirtualOrgStructDTO> ResponseEntity<Page<T>> page(
	        @PathVariable("tenantKey") String tenantKey,
	        @SpringQueryMap OrgVirtualOrgStructRelModel.Request.Query query,
	        Pageable pageable
	);

    /**
     * 业务组织关联行政组织.
     */
    @ResponseBody
    @RequestMapping(name = "业务组织关联行政组织", value = Path.RELATE, method = RequestMethod.POST)
    ResponseEntity<Boolean> relate(
            @PathVariable("tenantKey") String tenantKey,
            @RequestBody OrgVirtualOrgStructRelModel.Request.Relate relate
    );
}
