/*
 * Declares the paged tenant list of the global tenant service. TenantModel.Request.Query supplies
 * the filters as query parameters, and the page comes back in the result of a ResponseEntity.
 */
package com.calnelor.api.global.tenant;

import com.calnelor.api.common.Uri;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.TenantModel;
import com.calnelor.domain.tenant.TenantDto;

import org.springframework.cloud.openfeign.SpringQueryMap;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

public interface TenantApi {

    interface Path extends Uri {
        /**
         * Resolves to /api/global/tenants when neither placeholder property is set; the version
         * property is inserted right after /global.
         */
        String PAGE = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenants";
    }

    @ResponseBody
    @RequestMapping(name = "租户分页列表", value = Path.PAGE, method = RequestMethod.GET)
    <T extends TenantDto> ResponseEntity<Page<T>> page(@SpringQueryMap TenantModel.Request.Query query, Pageable pageable);
}
