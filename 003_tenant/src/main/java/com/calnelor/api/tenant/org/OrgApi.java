/*
 * Declares the HTTP contract for a tenant's organizations: each abstract method binds a verb and a
 * path template from Path, and names the tenant, and where needed the org or parent, by a string
 * key. Optional byTenantCode and byOrgCode request flags tell the server whether a key is a code
 * rather than a numeric id. Most operations also get a default overload taking long ids, which
 * converts them with String.valueOf and marks the keys as ids by passing false, or by clearing the
 * flag on the query object, before delegating to the abstract method. The query-object argument is
 * annotated with OpenFeign's SpringQueryMap, so a client built from this interface sends that
 * object's fields as query parameters.
 */
package com.calnelor.api.tenant.org;

import com.calnelor.api.common.Uri;
import com.calnelor.api.common.response.ResponseBoolenEntity;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.OrgModel.Request;
import com.calnelor.api.model.TreeModel;
import com.calnelor.domain.org.OrgDto;
import com.calnelor.domain.validation.ValidationGroup;

import java.util.List;

import javax.validation.Valid;

import org.hibernate.validator.constraints.Range;
import org.springframework.cloud.openfeign.SpringQueryMap;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * @description 组织 接口定义
 */
public interface OrgApi {

    /**
     * Path templates for every organization endpoint, all built on API_PREFIX. Several templates
     * are identical strings, so the HTTP method alone tells them apart: PAGE and CREATE are both
     * the bare prefix (GET vs POST), and UPDATE, INFO and DELETE are all the prefix plus
     * /{orgKey}. Any brace segment such as {orgKey}, {parentKey}, {status} or {fileId} must match
     * a PathVariable name on the method that uses the template.
     */
    interface Path extends Uri {

        /**
         * The ${name:default} parts are Spring property placeholders resolved at startup; the
         * prefix falls back to /api and the version to an empty string. With neither property set
         * this becomes /api/{tenantKey}/orgs, and with the version set to /v2 it becomes
         * /api/{tenantKey}/v2/orgs. {tenantKey} itself is left as a URI variable for each call.
         */
        String API_PREFIX = "${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/orgs";

        /**
         * 分页查询
         */
        String PAGE = API_PREFIX;

        /**
         * 列表查询
         */
        String LIST = API_PREFIX + "/list";

        /**
         * 新增
         */
        String CREATE = API_PREFIX;

        /**
         * 批量向父组织导入子组织
         */
        String BATCH_IMPORT_CHILDREN_INTO_PARENT = API_PREFIX + "/{parentKey}/batch";

        /**
         * 批量导入
         */
        String BATCH_IMPORT_WITH_RESULT = API_PREFIX + "/batch-with-result";

        /**
         * 批量导入
         */
        String BATCH_IMPORT = API_PREFIX + "/batch";

        /**
         * 更新
         */
        String UPDATE = API_PREFIX + "/{orgKey}";

        /**
         * 更新状态
         */
        String UPDATE_STATUS = API_PREFIX + "/{orgKey}/status/{status}";

        /**
         * 信息
         */
        String INFO = API_PREFIX + "/{orgKey}";

        /**
         * 组织树
         */
        String TREE = API_PREFIX + "/tree";

        /**
         * 删除
         */
        String DELETE = API_PREFIX + "/{orgKey}";

        /**
         * 根组织列表 获取租户所有根组织
         */
        String ROOTS = API_PREFIX + "/roots";

        /**
         * 子节点组织列表
         */
        String CHILDREN = API_PREFIX + "/{orgKey}/children";

        /**
         * 该组织的所有子孙节点
         */
        String DESCENDANTS = API_PREFIX + "/{orgKey}/descendants";

        /**
         * 批量导入
         */
        String BATCH_IMPORT_2 = API_PREFIX + "/excel";

        /**
         * 批量导出
         */
        String BATCH_EXPORT_EXCEL = API_PREFIX + "/export";

        /**
         * 下载文件
         */
        String DOWNLOAD_EXCEL = API_PREFIX + "/download/{fileId}";

        /**
         * 根据id查询组织（返回id对应分组）
         */
        String LIST_BY_ORGKEYS = API_PREFIX + "/list/orgKeys";

    }

    /**
     * 租户id分页查询
     *
     * @param tenantKey 租户id or 租户code
     * @param query     查询条件
     * @param pageable  分页参数
     * @return org分页结果
     */
    @ResponseBody
    @RequestMapping(name = "租户组织分页列表",
            value = Path.PAGE,
            method = RequestMethod.GET)
    <O extends OrgDto<O>> ResponseEntity<Page<O>> page(@PathVariable("tenantKey") String tenantKey,
                                                       @SpringQueryMap Request.Query query,
                                                       Pageable pageable);

    /**
     * Numeric-id variant of page: the id travels in the same tenantKey path segment a tenant code
     * would use, so only the flag on the query object tells the server how to read it.
     */
    default <O extends OrgDto<O>> ResponseEntity<Page<O>> page(long tenantId, Request.Query query, Pageable pageable) {
        // The flag is written onto the caller's query object rather than a copy, so the object
        // keeps false after the call; a null query fails here with a NullPointerException before
        // any request is made.
        query.setByTenantCode(false);
        // String.valueOf turns, for example, tenant 42 into the path segment "42", so the request
        // goes to /api/42/orgs with paging taken from pageable.
        return page(String.valueOf(tenantId), query, pageable);
    }

    /**
     * 租户id列表查询
     *
     * @param tenantKey 租户id or 租户code
     * @param query     查询条件
     * @param sort      排序条件
     * @return org列表结果
     */
    @ResponseBody
    @RequestMapping(name = "租户组织列表",
            value = Path.LIST,
            method = RequestMethod.GET)
    <O extends OrgDto<O>> ResponseEntity<List<O>> list(@PathVariable("tenantKey") String tenantKey,
                                                       @SpringQueryMap Request.Query query,
                                                       Sort sort);

    /**
     * Same id-only pattern as the paged variant, but returns the whole matching list ordered by
     * sort instead of one page.
     */
    default <O extends OrgDto<O>> ResponseEntity<List<O>> list(long tenantId, Request.Query query, Sort sort) {
        // Must run before delegation, because list only gets byTenantCode through the query
        // object's fields and has no separate flag parameter.
        query.setByTenantCode(false);
        return list(String.valueOf(tenantId), query, sort);
    }

    /**
     * 租户id新增
     *
     * @param tenantKey 租户id or 租户code
     * @param org       保存model
     * @return org完整信息
     */
    @ResponseBody
    @RequestMapping(name = "租户新增组织",
            value = Path.CREATE,
            method = RequestMethod.POST)
    <O extends OrgDto<O>> ResponseEntity<O> create(@PathVariable("tenantKey") String tenantKey,
                                                   @RequestParam(value = "byTenantCode", required = false) Boolean byTenant,
                                                   @Validated(ValidationGroup.OnCreate.class)
                                                   @RequestBody Request.Save org);

    /**
     * Create only addresses the tenant, so false for byTenantCode is the only flag needed; the
     * Save body is subject to the OnCreate validation group declared on the abstract method.
     */
    default <O extends OrgDto<O>> ResponseEntity<O> create(long tenantId, Request.Save org) {
        // Passing false instead of leaving the Boolean null makes the id interpretation explicit
        // in the request.
        return create(String.valueOf(tenantId), false, org);
    }

    /**
     * 租户id批量导入组织
     *
     * @param tenantKey 租户id or 租户code
     * @param orgs       保存model
     * @return Boolean
     */
    @ResponseBody
    @RequestMapping(name = "租户向指定父组织批量导入组织",
            value = Path.BATCH_IMPORT_CHILDREN_INTO_PARENT,
            method = RequestMethod.POST)
    ResponseEntity<Boolean> batchImportChildrenIntoParent(@PathVariable("tenantKey") String tenantKey,
                                        @PathVariable("parentKey") String parentKey,
                                        @RequestParam(value = "byTenantCode", required = false) Boolean byTenant,
                                        @RequestParam(value = "byOrgCode", required = false) Boolean byOrgCode,
                                        @Validated(ValidationGroup.OnCreate.class)
                                        @RequestBody List<Request.@Valid Save> orgs);

    /**
     * Both ids are stringified: parentId fills the {parentKey} segment, so tenant 42 with parent 7
     * posts to /api/42/orgs/7/batch, and the two false values mark both segments as ids.
     */
    default ResponseEntity<Boolean> batchImportChildrenIntoParent(long tenantId, long parentId, List<Request.Save> orgs) {
        // Every element of orgs is checked individually by the Valid on the list's type argument
        // in the abstract signature, not only the list as a whole.
        return batchImportChildrenIntoParent(String.valueOf(tenantId),String.valueOf(parentId), false, false, orgs);
    }

    /**
     * 租户id批量导入组织
     *
     * @param tenantKey 租户id or 租户code
     * @param orgs       保存model
     * @return Boolean
     */
    @ResponseBody
    @RequestMapping(name = "租户批量导入组织",
            value = Path.BATCH_IMPORT,
            method = RequestMethod.POST)
    ResponseEntity<Boolean> batchImport(@PathVariable("tenantKey") String tenantKey,
                                        @RequestParam(value = "byTenantCode", required = false) Boolean byTenant,
                                        @Validated(ValidationGroup.OnCreate.class)
                                        @RequestBody List<Request.@Valid Save> orgs);

    /**
     * Posts the whole list to /batch; unlike the parent-scoped import there is no path parent, so
     * each Save must carry whatever placement it needs.
     */
    default ResponseEntity<Boolean> batchImport(long tenantId, List<Request.Save> orgs) {
        // Returns only a Boolean body; use batchImportWithResult when the created organizations
        // themselves are wanted.
        return batchImport(String.valueOf(tenantId), false, orgs);
    }

    /**
     * 租户id批量导入组织
     *
     * @param tenantKey 租户id or 租户code
     * @param orgs       保存model
     * @return Boolean
     */
    @ResponseBody
    @RequestMapping(name = "租户批量导入组织",
            value = Path.BATCH_IMPORT_WITH_RESULT,
            method = RequestMethod.POST)
    <O extends OrgDto<O>> ResponseBoolenEntity<Boolean, O> batchImportWithResult(@PathVariable("tenantKey") String tenantKey,
                                                          @RequestParam(value = "byTenantCode", required = false) Boolean byTenant,
                                                          @Validated(ValidationGroup.OnCreate.class)
                                                          @RequestBody List<Request.@Valid Save> orgs);

    /**
     * Same request as batchImport but to /batch-with-result, and the reply is a
     * ResponseBoolenEntity parameterised with both the Boolean and the org type O.
     */
    default <O extends OrgDto<O>> ResponseBoolenEntity<Boolean, O> batchImportWithResult(long tenantId, List<Request.Save> orgs) {
        // The tenant key is marked as an id; no org flag exists because the organizations are
        // being created.
        return batchImportWithResult(String.valueOf(tenantId), false, orgs);
    }

    /**
     * 租户id更新
     *
     * @param tenantKey 租户id or 租户code
     * @param orgKey orgId or orgCode
     * @param org       保存model
     * @return org完整信息
     */
    @ResponseBody
    @RequestMapping(name = "租户更新组织",
            value = Path.UPDATE,
            method = RequestMethod.PUT)
    <O extends OrgDto<O>> ResponseEntity<O> update(@PathVariable("tenantKey") String tenantKey,
                                                   @PathVariable("orgKey") String orgKey,
                                                   @RequestParam(value = "byTenantCode", required = false) Boolean byTenant,
                                                   @RequestParam(value = "byOrgCode", required = false) Boolean byOrgCode,
                                                   @RequestBody Request.Save org);

    /**
     * The update body is not tied to the OnCreate validation group, so rules limited to creation
     * are not applied to this request.
     */
    default <O extends OrgDto<O>> ResponseEntity<O> update(long tenantId, long orgId, Request.Save org) {
        // Both keys become path segments, for example tenant 42 and org 9 give PUT /api/42/orgs/9,
        // with byTenantCode and byOrgCode both false.
        return update(String.valueOf(tenantId), String.valueOf(orgId), false, false, org);
    }

    /**
     * 租户 更新组织状态
     *
     * @param tenantKey 租户id or 租户code
     * @param orgKey orgId or orgCode
     * @param status 更新状态
     * @return 是否成功
     */
    @ResponseBody
    @RequestMapping(name = "租户更新组织状态",
            value = Path.UPDATE_STATUS,
            method = RequestMethod.PATCH)
    ResponseEntity<String> updateStatus(@PathVariable("tenantKey") String tenantKey,
                                        @PathVariable("orgKey") String orgKey,
                                        @PathVariable("status") @Valid @Range(max = 1) int status,
                                        @RequestParam(value = "byTenantCode", required = false) Boolean byTenant,
                                        @RequestParam(value = "byOrgCode", required = false) Boolean byOrgCode);

    /**
     * The abstract signature limits status with Range(max = 1), whose minimum defaults to 0, so
     * only 0 and 1 pass where that constraint is enforced; this overload does not check the value
     * itself.
     */
    default ResponseEntity<String> updateStatus(long tenantId, long orgId, int status) {
        // Status is a path segment, not a parameter: tenant 42, org 9, status 1 sends PATCH
        // /api/42/orgs/9/status/1.
        return updateStatus(String.valueOf(tenantId), String.valueOf(orgId), status, false, false);
    }

    /**
     * 租户id获取详情
     *
     * @param tenantKey 租户id or 租户code
     * @param orgKey orgId or orgCode
     * @return org完整信息
     */
    @ResponseBody
    @RequestMapping(name = "租户组织信息",
            value = Path.INFO,
            method = RequestMethod.GET)
    <O extends OrgDto<O>> ResponseEntity<O> info(@PathVariable("tenantKey") String tenantKey,
                                                 @PathVariable("orgKey") String orgKey,
                                                 @RequestParam(value = "byTenantCode", required = false) Boolean byTenant,
                                                 @RequestParam(value = "byOrgCode", required = false) Boolean byOrgCode);

    /**
     * Fetches one organization by numeric ids; the org key shares the {orgKey} template used by
     * update and delete and is told apart only by the GET method.
     */
    default <O extends OrgDto<O>> ResponseEntity<O> info(long tenantId, long orgId) {
        // Both flags are false so the server reads 42 and 9 as ids rather than codes.
        return info(String.valueOf(tenantId), String.valueOf(orgId), false, false);
    }

    /**
     * 组织树
     *
     * @param tenantKey 租户id or 租户code
     * @param status    状态
     * @return 组织树结构
     */
    @ResponseBody
    @RequestMapping(name = "租户组织树",
            value = Path.TREE,
            method = RequestMethod.GET)
    <O extends OrgDto<O>> ResponseEntity<O> tree(@PathVariable("tenantKey") String tenantKey,
                                                 @RequestParam(value = "byTenantCode", required = false) Boolean byTenant,
                                                 @RequestParam(value = "status", required = false) @Valid @Range(max = 1) Integer status,
                                                 @RequestParam(value = "modules", required = false) String modules);

    /**
     * status is a nullable Integer here, so null leaves the status filter off the request, while a
     * value must fall in the same 0 to 1 range as updateStatus; modules is forwarded unchanged as
     * a single string.
     */
    default <O extends OrgDto<O>> ResponseEntity<O> tree(long tenantId, Integer status, String modules) {
        // Only the tenant is addressed, so byTenantCode is the single flag set to false.
        return tree(String.valueOf(tenantId), false, status, modules);
    }

    /**
     * 租户根组织列表 查询租户下的根组织
     *
     * @param tenantKey 租户id or 租户code
     * @return 根组织列表
     */
    @ResponseBody
    @RequestMapping(name = "租户根组织列表",
            value = Path.ROOTS,
            method = RequestMethod.GET)
    <O extends OrgDto<O>> ResponseEntity<List<O>> roots(@PathVariable("tenantKey") String tenantKey,
                                                        @RequestParam(value = "byTenantCode", required = false) Boolean byTenant);

    /**
     * Lists the tenant's root organizations; there is no org key, so false for byTenantCode is the
     * only flag needed.
     */
    default <O extends OrgDto<O>> ResponseEntity<List<O>> roots(long tenantId) {
        // String.valueOf produces the {tenantKey} segment, for example /api/42/orgs/roots for
        // tenant 42.
        return roots(String.valueOf(tenantId), false);
    }

    /**
     * 租户组织子节点列表
     *
     * @param tenantKey 租户id or 租户code
     * @param orgKey orgId or orgCode
     * @return 子节点列表
     */
    @ResponseBody
    @RequestMapping(name = "租户组织子节点",
            value = Path.CHILDREN,
            method = RequestMethod.GET)
    <O extends OrgDto<O>> ResponseEntity<List<O>> children(@PathVariable("tenantKey") String tenantKey,
                                                           @PathVariable("orgKey") String orgKey,
                                                           @RequestParam(value = "byTenantCode", required = false) Boolean byTenant,
                                                           @RequestParam(value = "byOrgCode", required = false) Boolean byOrgCode);

    /**
     * Calls the /{orgKey}/children endpoint with both keys marked as ids.
     */
    default <O extends OrgDto<O>> ResponseEntity<List<O>> children(long tenantId, long orgId) {
        // Tenant 42 and org 9 give GET /api/42/orgs/9/children.
        return children(String.valueOf(tenantId), String.valueOf(orgId), false, false);
    }

    /**
     * 租户组织下的子孙
     *
     * @param tenantKey 租户id or 租户code
     * @param orgKey orgId or orgCode
     * @return 子孙列表
     */
    @ResponseBody
    @RequestMapping(name = "租户组织子孙",
            value = Path.DESCENDANTS,
            method = RequestMethod.GET)
    <O extends OrgDto<O>> ResponseEntity<List<O>> descendants(@PathVariable("tenantKey") String tenantKey,
                                                              @PathVariable("orgKey") String orgKey,
                                                              @RequestParam(value = "byTenantCode", required = false) Boolean byTenant,
                                                              @RequestParam(value = "byOrgCode", required = false) Boolean byOrgCode);

    /**
     * Uses the same key and flag handling as children; only the path segment differs,
     * /{orgKey}/descendants.
     */
    default <O extends OrgDto<O>> ResponseEntity<List<O>> descendants(long tenantId, long orgId) {
        // Tenant 42 and org 9 give GET /api/42/orgs/9/descendants, both keys read as ids.
        return descendants(String.valueOf(tenantId), String.valueOf(orgId), false, false);
    }


    /**
     * 根据节点ids查询组织（返回ids对应分组）
     * @param tenantKey 租户id or 租户code
     * @param scope  OrgScope
     * @param byid   是否按id查询
     * @param orgKeyList orgId or orgCode（id1,id2,id3...）
     * @return 组织列表
     */
    @ResponseBody
    @RequestMapping(name = "根据节点ids查询组织（返回ids对应分组）",
            value = Path.LIST_BY_ORGKEYS,
            method = RequestMethod.GET)
    <O extends OrgDto<O>> ResponseEntity<List<O>> listByOrgKeys(@PathVariable("tenantKey") String tenantKey,
                                                                @RequestParam(value = "byTenantCode", required = false) Boolean byTenant,
                                                                @RequestParam(value = "scope") TreeModel.OrgScope scope,
                                                                @RequestParam(value = "byId", required = false, defaultValue = "true") boolean byid,
                                                                @RequestParam(value = "orgKeys") String orgKeyList);
}
