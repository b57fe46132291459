/*
 * Declares the paged organization list of the global tenant service. The fields of
 * OrgModel.Request.Query become query parameters through @SpringQueryMap, Pageable carries the
 * paging, and the page comes back in ResponseEntity.result.
 */
package com.calnelor.api.global.org;

import com.calnelor.api.common.Uri;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.OrgModel;
import com.calnelor.domain.org.OrgDto;

import org.springframework.cloud.openfeign.SpringQueryMap;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

public interface OrgApi {

    interface Path extends Uri {
        /**
         * Resolves to /api/global/orgs when neither placeholder property is set.
         */
        String PAGE = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/orgs";
    }

    @ResponseBody
    @RequestMapping(name = "组织分页列表", value = Path.PAGE, method = RequestMethod.GET)
    <O extends OrgDto> ResponseEntity<Page<O>> page(@SpringQueryMap OrgModel.Request.Query query, Pageable pageable);
}
