/*
 * Declares the HTTP contract for a tenant's companies: paging, single lookup, revision history,
 * create, update, service-package binding, renaming, and a terminal-auth switch. Each mapped
 * method takes string keys from the URL path. Each paired default method takes numeric ids
 * instead, converts them with String.valueOf, and calls the mapped method with the byTenantCode
 * and byTaxNum flags set to false. All URLs come from the nested Path constants, whose property
 * placeholders are resolved when the mappings are registered.
 */
package com.calnelor.api.tenant.company;

import com.calnelor.api.common.Uri;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.CompanyModel;
import com.calnelor.domain.company.CompanyDto;
import com.calnelor.domain.org.OrgDto;
import com.calnelor.domain.validation.ValidationGroup;

import io.tordenor.data.jpa.envers.domain.ComparedRevision;

import java.util.Date;

import javax.validation.Valid;
import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.Range;
import org.springframework.cloud.openfeign.SpringQueryMap;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The generic methods let the caller pick the result type C, which must be a CompanyDto over an
 * OrgDto type O. O is self-bounded, as OrgDto<O>. The same company endpoint can therefore be read
 * into any matching DTO subclass without a cast.
 */
public interface CompanyApi {
    /*
     公司列表
     */
    @ResponseBody
    @RequestMapping(
            name = "公司列表",
            value = Path.PAGE,
            method = RequestMethod.GET
    )
    <C extends CompanyDto<O>, O extends OrgDto<O>>
    ResponseEntity<Page<C>> page(@PathVariable(value = "tenantKey") String tenantKey
            , @SpringQueryMap CompanyModel.Request.Query companyQuery
            , Pageable pageable);

    /**
     * Numeric-id overload of page. For example, tenantId 42 becomes the tenant key "42". The id is
     * declared to be at least 1.
     */
    default <C extends CompanyDto<O>, O extends OrgDto<O>>
    ResponseEntity<Page<C>> page(@Valid
                                 @Min(1L) long tenantId
            , CompanyModel.Request.Query companyQuery
            , Pageable pageable) {
        // This sets the flag on the caller's own query object, so the caller sees the change after
        // the call. A null query fails here, before any request is made.
        companyQuery.setByTenantCode(false);
        return page(String.valueOf(tenantId), companyQuery, pageable);
    }

    /**
     * 获取公司信息
     *
     */
    @ResponseBody
    @RequestMapping(
            name = "获取公司信息",
            value = Path.INFO,
            method = RequestMethod.GET
    )
    <C extends CompanyDto<O>, O extends OrgDto<O>>
    ResponseEntity<C> info(@PathVariable("tenantKey") String tenantKey
            , @PathVariable("companyKey") String companyNum
            , @RequestParam(value = "byTenantCode", required = false) Boolean byTenantCode
            , @RequestParam(value = "byTaxNum", required = false, defaultValue = "false") boolean byTaxNum
            , @RequestParam(value = "revisionDate", required = false) Date revisionDate
            , @RequestParam(value = "withExtendParams", required = false) String withExtendParams);

    /**
     * Numeric-id lookup. For example, tenant 7 and company 15 become the keys "7" and "15", and
     * both flags are false. revisionDate and withExtendParams pass through unchanged, so null
     * still means the parameter is omitted.
     */
    default <C extends CompanyDto<O>, O extends OrgDto<O>>
    ResponseEntity<C> info(@Valid
                           @Min(1) long tenantId
            , @Valid
            @Min(1) long companyId
            , Date revisionDate
            , String withExtendParams) {
        return info(String.valueOf(tenantId), String.valueOf(companyId), false, false, revisionDate, withExtendParams);
    }

    /**
     * 查指定公司变更历史分页记录
     *
     */
    @ResponseBody
    @RequestMapping(
            name = "查指定公司变更历史分页记录",
            value = Path.HISTORIES,
            method = RequestMethod.GET
    )
    <C extends CompanyDto<O>, O extends OrgDto<O>>
    ResponseEntity<Page<ComparedRevision<C, String>>> histories(@PathVariable("tenantKey") String tenantKey
            , @PathVariable("companyKey") String companyNum
            , @RequestParam(value = "byTenantCode", required = false) Boolean byTenantCode
            , @RequestParam(value = "byTaxNum", required = false, defaultValue = "false") boolean byTaxNum
            , Pageable pageable);

    /**
     * Numeric-id form of the history query. Each element of the page pairs a company snapshot with
     * a String-typed second component, as ComparedRevision defines. Paging comes from the supplied
     * Pageable.
     */
    default <C extends CompanyDto<O>, O extends OrgDto<O>>
    ResponseEntity<Page<ComparedRevision<C, String>>> histories(@Valid
                                                                @Min(1) long tenantId
            , @Valid
            @Min(1) long companyId
            , Pageable pageable) {
        return histories(String.valueOf(tenantId), String.valueOf(companyId), false, false, pageable);
    }

    /**
     * 新增公司
     *
     */
    @ResponseBody
    @RequestMapping(
            name = "新增公司",
            value = Path.CREATE,
            method = RequestMethod.POST
    )
    <C extends CompanyDto<O>, O extends OrgDto<O>>
    ResponseEntity<C> create(@PathVariable(value = "tenantKey") String tenantKey
            , @RequestParam(value = "byTenantCode", required = false) Boolean byTenantCode
            , @RequestBody
            @Validated({ ValidationGroup.OnCreate.class })
                    CompanyModel.Request.Save company);

    /**
     * Creation has no company key in its path, so only byTenantCode is passed as false and there
     * is no byTaxNum. The body is checked against the OnCreate validation group, not OnUpdate.
     */
    default <C extends CompanyDto<O>, O extends OrgDto<O>>
    ResponseEntity<C> create(@Valid
                             @Min(1) long tenantId
            , @RequestBody
            @Validated({ ValidationGroup.OnCreate.class })
                    CompanyModel.Request.Save company) {
        return create(String.valueOf(tenantId), false, company);
    }

    /**
     * 更新公司
     *
     */
    @ResponseBody
    @RequestMapping(
            name = "更新公司",
            value = Path.UPDATE,
            method = RequestMethod.PUT
    )
    <C extends CompanyDto<O>, O extends OrgDto<O>>
    ResponseEntity<C> update(@PathVariable(value = "tenantKey") String tenantKey
            , @PathVariable("companyKey") String companyNum
            , @RequestParam(value = "byTenantCode", required = false) Boolean byTenantCode
            , @RequestParam(value = "byTaxNum", required = false, defaultValue = "false") boolean byTaxNum
            , @RequestBody
            @Validated({ ValidationGroup.OnUpdate.class })
                    CompanyModel.Request.Save company);

    /**
     * Numeric-id update. It delegates with both flags false. The body is validated against the
     * OnUpdate group.
     */
    default <C extends CompanyDto<O>, O extends OrgDto<O>>
    ResponseEntity<C> update(@Valid
                             @Min(1) long tenantId
            , @Valid
            @Min(1) long companyId
            , @Validated({ ValidationGroup.OnUpdate.class })
                    CompanyModel.Request.Save company) {
        return update(String.valueOf(tenantId), String.valueOf(companyId), false, false, company);
    }

    /**
     * 公司绑定服务包
     *
     */
    @ResponseBody
    @RequestMapping(
            name = "公司绑定服务包",
            value = Path.BIND_PACKAGES,
            method = RequestMethod.POST
    )
    ResponseEntity<String> bindPackages(@PathVariable(value = "tenantKey") String tenantKey
            , @PathVariable(value = "companyKey") String companyNum
            , @RequestParam(value = "byTenantCode", required = false) Boolean byTenantCode
            , @RequestParam(value = "byTaxNum", required = false, defaultValue = "false") boolean byTaxNum
            , @RequestBody CompanyModel.Request.BindPackages bindPackage);

    /**
     * Binds service packages to the company named by the numeric ids, with both flags false. The
     * result is returned as a plain String.
     */
    default ResponseEntity<String> bindPackages(@Valid
                                                @Min(1) long tenantId
            , @Valid
            @Min(1) long companyId
            , CompanyModel.Request.BindPackages bindPackage) {
        return bindPackages(String.valueOf(tenantId), String.valueOf(companyId), false, false, bindPackage);
    }

    /**
     * Unlike the methods above, this takes the tenant key as a Long and has no numeric-id default
     * overload. The company to rename is identified only by the request body, not by the path.
     */
    @ResponseBody
    @RequestMapping(
            name = "修改公司名称",
            value = Path.UPDATE_COMPANY_NAME,
            method = RequestMethod.POST
    )
    ResponseEntity<String> updateCompanyName(@PathVariable(value = "tenantKey") Long tenantKey, @Valid @RequestBody CompanyModel.Request.CompanyName company);


    @ResponseBody
    @RequestMapping(
            name = "设置公司终端鉴权",
            value = Path.AUTH_SWITCH,
            method = RequestMethod.POST
    )
    ResponseEntity<Boolean> setCompanyTerminalAuthSwitch(@PathVariable("tenantKey") Long tenantKey, @PathVariable("companyKey") String companyNum, @RequestParam(value = "byTaxNum", defaultValue = "false") Boolean byTaxNum, @Valid @Range(min = 0, max = 1) @RequestParam("terminalSwitch") int terminalSwitch);

    /**
     * Reads the switch value through the same path the setter posts to; the HTTP method alone
     * tells the two apart.
     */
    @ResponseBody
    @RequestMapping(
            name = "查询公司终端鉴权",
            value = Path.AUTH_SWITCH,
            method = RequestMethod.GET
    )
    ResponseEntity<Integer> getCompanyTerminalAuthSwitch(@PathVariable("tenantKey") Long tenantKey, @PathVariable("companyKey") String companyNum, @RequestParam(value = "byTaxNum", defaultValue = "false") Boolean byTaxNum);

    /**
     * Each constant starts with the url.prefix property, which defaults to /api, and places the
     * version property after the tenant key; that property defaults to empty. With neither
     * property set, PAGE resolves to /api/{tenantKey}/companies. PAGE and CREATE are the same
     * string, told apart by GET and POST. INFO and UPDATE are likewise told apart by GET and PUT.
     */
    interface Path extends Uri {
        String PAGE = "${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/companies";

        String LIST = "${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/companies/list";

        String INFO = "${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/companies/{companyKey}";

        String HISTORIES = "${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/companies/{companyKey}/histories";

        String CREATE = "${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/companies";

        String UPDATE = "${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/companies/{companyKey}";

        String BIND_PACKAGES = "${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/companies/{companyKey}/packages";

        /**
         * The literal segment companyname sits where INFO has {companyKey}. Its POST mapping keeps
         * it apart from INFO, which is GET, and from UPDATE, which is PUT.
         */
        String UPDATE_COMPANY_NAME = "${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/companies/companyname";

        /**
         * This path sits under /terminal rather than /companies. It is shared by the GET and POST
         * switch endpoints.
         */
        String AUTH_SWITCH = "${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/terminal/{companyKey}";
    }
}
