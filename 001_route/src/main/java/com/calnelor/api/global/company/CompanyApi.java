/*
 * Declares the HTTP contract for the global company endpoints of the tenant service: a paged
 * company list filtered by the fields of CompanyModel.Request.Query, and a single company looked
 * up by tax number. Each path is a constant of the nested Path interface, and each answer comes
 * back wrapped in ResponseEntity with the data in result.
 */
package com.calnelor.api.global.company;

import com.calnelor.api.common.Uri;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.CompanyModel;
import com.calnelor.domain.company.CompanyDto;
import com.calnelor.domain.org.OrgDto;

import org.springframework.cloud.openfeign.SpringQueryMap;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

public interface CompanyApi {

    interface Path extends Uri {
        /**
         * When neither property is set, both placeholders fall back to their defaults and this
         * resolves to /api/global/companies.
         */
        String PAGE = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/companies";
        String INFO_BY_TAX_NUM = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/companies/tax-num/{taxNum}";
    }

    @ResponseBody
    @RequestMapping(name = "公司分页列表", value = Path.PAGE, method = RequestMethod.GET)
    <C extends CompanyDto<O>, O extends OrgDto<O>>
    ResponseEntity<Page<C>> page(@SpringQueryMap CompanyModel.Request.Query query, Pageable pageable);

    /**
     * The taxNum argument fills the {taxNum} segment of the path.
     */
    @ResponseBody
    @RequestMapping(name = "根据税号获取公司信息", value = Path.INFO_BY_TAX_NUM, method = RequestMethod.GET)
    <C extends CompanyDto<O>, O extends OrgDto<O>>
    ResponseEntity<C> infoByTaxNum(@PathVariable("taxNum") String taxNum,
                                   @RequestParam(value = "withExtendParams", required = false) String withExtendParams);
}
