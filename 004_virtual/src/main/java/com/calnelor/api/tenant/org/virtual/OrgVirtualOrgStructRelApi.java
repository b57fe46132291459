/*
 * Declares tenant-scoped HTTP endpoints over relations between business organizations and
 * administrative organizations: a paged GET listing and a POST that creates a relation, with an
 * optional byTenantCode request parameter. Each URL carries the tenant in its {tenantKey} segment,
 * which is bound to the tenantCode argument.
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 业务组织关联的行政组织service
 */
public interface OrgVirtualOrgStructRelApi {

    /**
     * Placeholders resolve from configuration, with /api as the default prefix and an empty
     * default version. With the defaults and tenant t1, RELATE becomes
     * /api/t1/orgvirtual-orgstructs/relate.
     */
    interface Path extends Uri {
        //路径前缀
        String CUSTOM_PATH_PREFIX = "${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}";
        String PREFIX = CUSTOM_PATH_PREFIX + "/orgvirtual-orgstructs";
        /**
         * PAGE is the same string as PREFIX.
         */
        String PAGE = CUSTOM_PATH_PREFIX + "/orgvirtual-orgstructs";
        // 业务组织关联行政组织
        String RELATE = CUSTOM_PATH_PREFIX + "/orgvirtual-orgstructs/relate";
        //批量导出
        String BATCH_EXPORT = CUSTOM_PATH_PREFIX + "/orgvirtual-orgstructs/orgvirtual-orgstructs/export";
        //导入
        String IMPORT = CUSTOM_PATH_PREFIX + "/orgvirtual-orgstructs/orgvirtual-orgstructs/import";
    }

    /**
     * SpringQueryMap expands the query object's fields into URL query parameters. Pageable
     * supplies paging and sorting. T lets the caller choose which DTO subtype each page element is
     * typed as.
     */
    @ResponseBody
    @RequestMapping(value = Path.PAGE, name = "业务组织关联的行政组织分页列表", method = RequestMethod.GET)
    <T extends OrgVirtualOrgStructDTO> ResponseEntity<Page<T>> page(
            @PathVariable("tenantKey") String tenantCode,
            @SpringQueryMap OrgVirtualOrgStructRelModel.Request.Query query,
            Pageable pageable);

    /**
     * 业务组织 关联 行政组织
     */
    @ResponseBody
    @RequestMapping(value = Path.RELATE, name = "业务组织关联行政组织", method = RequestMethod.POST)
    ResponseEntity<Boolean> relate(@PathVariable("tenantKey") String tenantCode,
                                   @RequestParam(value = "byTenantCode", required = false) Boolean byTenantCode,
                                   @RequestBody OrgVirtualOrgStructRelModel.Request.Relate relate);
}
