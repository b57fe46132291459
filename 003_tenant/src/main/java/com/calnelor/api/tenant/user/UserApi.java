/*
 * Declares the HTTP contract for managing users inside a tenant: paging and listing, creating,
 * three kinds of batch import, updating, reading, deleting, changing status, binding roles, orgs,
 * equipment and terminals, and reading resource-code sets. Most endpoints take the tenant and user
 * as string path keys, plus the optional flags byTenantCode and byUserCode that say whether a key
 * is a code or an id. Each default overload taking numeric ids turns them into strings with
 * String.valueOf and passes false for these flags, so callers holding ids never deal with codes.
 * The nested Path interface builds every mapping path from one prefix that contains Spring
 * property placeholders.
 */
package com.calnelor.api.tenant.user;

import com.calnelor.api.common.Uri;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.UserModel;
import com.calnelor.domain.account.AccountDto;
import com.calnelor.domain.org.OrgDto;
import com.calnelor.domain.tenant.RoleDto;
import com.calnelor.domain.user.UserDto;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.Valid;

import org.hibernate.validator.constraints.Range;
import org.springframework.cloud.openfeign.SpringQueryMap;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * The type parameters on the generic methods let the caller pick the concrete response type: U is
 * a UserDto over org type O, role type R and account type A, and O is bound to OrgDto of itself.
 * Nothing in this interface checks that the returned data really has the caller's chosen types.
 */
public interface UserApi {

    /**
     * 根据查询条件查询用户列表分页
     *
     * @param tenantKey 租户id或租户code
     * @param query 查询条件: 参考UserModel.Request.Query
     * @param pageable 分页信息
     * @param <U> 用户信息.
     * @param <O> 部门信息.
     * @param <R> 角色信息.
     * @param <A> 帐号信息.
     */
    @ResponseBody
    @RequestMapping(name = "用户列表", value = Path.PAGE, method = RequestMethod.GET)
    <U extends UserDto<O, R, A>, O extends OrgDto<O>, R extends RoleDto, A extends AccountDto>
    ResponseEntity<Page<U>> page(@PathVariable(value = "tenantKey") String tenantKey,
                                 @SpringQueryMap UserModel.Request.Query query,
                                 Pageable pageable);

    /**
     * 根据条件查询租户用户信息
     *
     * @param tenantId 租户id
     */
    default <U extends UserDto<O, R, A>, O extends OrgDto<O>, R extends RoleDto, A extends AccountDto>
    ResponseEntity<Page<U>> page(final long tenantId, final UserModel.Request.Query query, final Pageable pageable) {
        // The numeric id is sent as the tenant key, so the query must be flagged as by id rather
        // than by code. This changes the caller's own query object, so a query reused afterwards
        // keeps false. A null query throws NullPointerException here before any request is made.
        query.setByTenantCode(false);
        // The id only becomes the path key, e.g. tenantId 42 is sent as "42". The by-id mode
        // travels inside the query object, not as a separate flag.
        return page(String.valueOf(tenantId), query, pageable);
    }

    /**
     * 根据查询条件查询用户列表
     *
     * @param tenantKey 租户id或租户code
     * @param query 查询条件: 参考UserModel.Request.Query
     * @param sort 排序规则: 参考Sort
     * @param <U> 用户信息.
     * @param <O> 部门信息.
     * @param <R> 角色信息.
     * @param <A> 帐号信息.
     */
    @ResponseBody
    @RequestMapping(name = "用户列表", value = Path.LIST, method = RequestMethod.GET)
    <U extends UserDto<O, R, A>, O extends OrgDto<O>, R extends RoleDto, A extends AccountDto>
    ResponseEntity<List<U>> list(@PathVariable(value = "tenantKey") String tenantKey,
                                 @SpringQueryMap UserModel.Request.Query query,
                                 Sort sort);

    /**
     * 根据条件查询租户用户列表
     *
     * @param tenantId 租户id
     */
    default <U extends UserDto<O, R, A>, O extends OrgDto<O>, R extends RoleDto, A extends AccountDto>
    ResponseEntity<List<U>> list(final long tenantId, final UserModel.Request.Query query, final Sort sort) {
        // Same reason as in the paged overload: the key sent is an id, so the flag on the caller's
        // query object is forced to false, and a null query fails here with NullPointerException.
        query.setByTenantCode(false);
        // The sort is passed through unchanged, so ordering stays the caller's choice.
        return list(String.valueOf(tenantId), query, sort);
    }

    /**
     * 新增用户
     *
     */
    @ResponseBody
    @RequestMapping(name = "新增用户", value = Path.CREATE, method = RequestMethod.POST)
    <U extends UserDto<O, R, A>, O extends OrgDto<O>, R extends RoleDto, A extends AccountDto>
    ResponseEntity<U> create(@PathVariable(value = "tenantKey") String tenantKey,
                             @RequestParam(value = "byTenantCode", required = false) Boolean byTenantCode,
                             @RequestBody @Valid UserModel.Request.Create model);

    /**
     * 新增用户
     *
     * @param tenantId 租户id
     * @param model 用户信息.
     * @param <U> 用户信息.
     * @param <O> 部门信息.
     * @param <R> 角色信息.
     * @param <A> 帐号信息.
     */
    default <U extends UserDto<O, R, A>, O extends OrgDto<O>, R extends RoleDto, A extends AccountDto>
    ResponseEntity<U> create(final long tenantId, final UserModel.Request.Create model) {
        // Boolean.FALSE is passed explicitly. An HTTP caller that leaves byTenantCode out of the
        // request gets null for this parameter instead, because the parameter is optional.
        return create(String.valueOf(tenantId), false, model);
    }

    /**
     * 批量导入新增用户
     *
     */
    @ResponseBody
    @RequestMapping(name = "批量导入用户", value = Path.BATCH_IMPORT, method = RequestMethod.POST)
    ResponseEntity<Boolean> batchImport(@PathVariable(value = "tenantKey") String tenantKey,
                                        @RequestParam(value = "byTenantCode", required = false) Boolean byTenantCode,
                                        @RequestBody @Valid UserModel.Request.BatchImport batchImport);

    /**
     * 批量导入新增用户
     *
     * @param tenantId 租户id
     * @param batchImport 用户信息.
     */
    default ResponseEntity<Boolean> batchImport(final long tenantId,
                                                final UserModel.Request.BatchImport batchImport) {
        // Tenant id 42 goes out as key "42" with byTenantCode false. The batch body is forwarded
        // without being changed.
        return batchImport(String.valueOf(tenantId), false, batchImport);
    }

    /**
     * 往组织下,批量导入用户
     *
     */
    @ResponseBody
    @RequestMapping(name = "批量往组织导入用户", value = Path.BATCH_IMPORT_INTO_ORG, method = RequestMethod.POST)
    <U extends UserDto<O, R, A>, O extends OrgDto<O>, R extends RoleDto, A extends AccountDto>
    ResponseEntity<UserModel.Request.SaveUserOutput<U, O, R, A>> batchImportIntoOrg(
        @PathVariable(value = "tenantKey") String tenantKey,
        @PathVariable(value = "orgKey") String orgKey,
        @RequestParam(value = "byTenantCode", required = false) Boolean byTenantCode,
        @RequestParam(value = "byOrgCode", required = false) Boolean byOrgCode,
        @RequestBody @Valid List<UserModel.Request.@Valid Create> models);


    /**
     * 往组织下,批量导入用户
     *
     * @param orgId 组织id
     * @param models 用户信息集
     */
    default <U extends UserDto<O, R, A>, O extends OrgDto<O>, R extends RoleDto, A extends AccountDto>
    ResponseEntity<UserModel.Request.SaveUserOutput<U, O, R, A>> batchImportIntoOrg(final long tenantId,
                                                                                    final long orgId,
                                                                                    final List<UserModel.Request.Create> models) {
        // Both keys are ids here, so both flags are false. For example, tenantId 42 and orgId 7
        // become the path segments "42" and "7". The list of create models is sent as the body;
        // each element is marked @Valid on the abstract method.
        return batchImportIntoOrg(String.valueOf(tenantId), String.valueOf(orgId), false, false, models);
    }


    /**
     * 更新用户
     */
    @ResponseBody
    @RequestMapping(name = "更新用户", value = Path.UPDATE, method = RequestMethod.PUT)
    <U extends UserDto<O, R, A>, O extends OrgDto<O>, R extends RoleDto, A extends AccountDto>
    ResponseEntity<U> update(@PathVariable(value = "tenantKey") String tenantKey,
                             @PathVariable(value = "userKey") String userKey,
                             @RequestParam(value = "byTenantCode", required = false) Boolean byTenantCode,
                             @RequestParam(value = "byUserCode", required = false) Boolean byUserCode,
                             @RequestBody UserModel.Request.Update update);

    /**
     * 更新用户
     *
     * @param tenantId 租户id
     * @param userId 用户id
     * @param update 用户信息更新
     * @param <U> 用户信息.
     * @param <O> 部门信息.
     * @param <R> 角色信息.
     * @param <A> 帐号信息.
     */
    default <U extends UserDto<O, R, A>, O extends OrgDto<O>, R extends RoleDto, A extends AccountDto>
    ResponseEntity<U> update(final long tenantId, final long userId, UserModel.Request.Update update) {
        // Both flags are false because both keys are numeric ids. The update body is forwarded
        // without being changed.
        return update(String.valueOf(tenantId), String.valueOf(userId), false, false, update);
    }

    /**
     * 获取用户信息
     *
     * @param tenantKey 租户id或租户code
     * @param userKey 用户id或用户code
     * @param byTenantCode 是否是code
     * @param byUserCode 是否是code
     * @param loginId 登录id
     * @param requestModules 请求模块
     * @param extraInfoDimension 所需用户信息的维度
     * @param <U> 用户信息.
     * @param <O> 部门信息.
     * @param <R> 角色信息.
     * @param <A> 帐号信息.
     */
    @ResponseBody
    @RequestMapping(name = "获取用户信息", value = Path.INFO, method = RequestMethod.GET)
    <U extends UserDto<O, R, A>, O extends OrgDto<O>, R extends RoleDto, A extends AccountDto>
    ResponseEntity<U> info(@PathVariable(value = "tenantKey") String tenantKey,
                           @PathVariable(value = "userKey") String userKey,
                           @RequestParam(value = "byTenantCode", required = false) Boolean byTenantCode,
                           @RequestParam(value = "byUserCode", required = false) Boolean byUserCode,
                           @RequestParam(value = "loginId", required = false) String loginId,
                           @RequestParam(value = "modules", required = false) String requestModules,
                           @RequestParam(value = "extraInfo", required = false, defaultValue = "0") int extraInfoDimension);

    /**
     * 获取用户信息
     *
     * @param tenantId 租户id
     * @param userId 用户id
     * @param loginId 登录id
     * @param requestModules 请求模块
     * @param extraInfoDimension 所需用户信息的维度
     */
    default <U extends UserDto<O, R, A>, O extends OrgDto<O>, R extends RoleDto, A extends AccountDto>
    ResponseEntity<U> info(final long tenantId, final long userId,
                           final String loginId, final String requestModules, final int extraInfoDimension) {
        // The loginId, modules and extraInfo values are forwarded unchanged. Here extraInfo always
        // carries the caller's int, whereas an HTTP request that leaves it out gets the declared
        // default of 0.
        return info(String.valueOf(tenantId), String.valueOf(userId),
            false, false,
            loginId, requestModules, extraInfoDimension);
    }

    /**
     * 删除用户
     */
    @ResponseBody
    @RequestMapping(name = "删除用户", value = Path.DELETE, method = RequestMethod.DELETE)
    ResponseEntity<String> delete(@PathVariable(value = "tenantKey") String tenantKey,
                                  @PathVariable(value = "userKey") String userKey,
                                  @RequestParam(value = "byTenantCode", required = false) Boolean byTenantCode,
                                  @RequestParam(value = "byUserCode", required = false) Boolean byUserCode);

    /**
     * 删除用户
     *
     */
    default ResponseEntity<String> delete(final long tenantId, final long userId) {
        // Both keys are ids, so both flags are false. The result is whatever string the delete
        // endpoint returns.
        return delete(String.valueOf(tenantId), String.valueOf(userId), false, false);
    }

    /**
     * 用户绑定角色
     */
    @ResponseBody
    @RequestMapping(name = "用户绑定角色列表", value = Path.USER_BIND_ROLES, method = RequestMethod.POST)
    ResponseEntity<String> bindRoles(@PathVariable(value = "tenantKey") String tenantKey,
                                     @PathVariable(value = "userKey") String userKey,
                                     @RequestParam(value = "byTenantCode", required = false) Boolean byTenantCode,
                                     @RequestParam(value = "byUserCode", required = false) Boolean byUserCode,
                                     @RequestBody UserModel.Request.BindRoles bindRoles);

    /**
     * 用户绑定角色
     */
    default ResponseEntity<String> bindRoles(final long tenantId, final long userId,
                                             final UserModel.Request.BindRoles bindRoles) {
        // The bindRoles body is forwarded unchanged, with both keys sent as ids.
        return bindRoles(String.valueOf(tenantId), String.valueOf(userId), false, false, bindRoles);
    }

    /**
     * 用户新增绑定税控设备
     */
    @ResponseBody
    @RequestMapping(name = "用户新增绑定税控设备", value = Path.USER_BIND_EQUIPMENTS, method = RequestMethod.POST)
    ResponseEntity<String> bindPrintingEquipment(@PathVariable(value = "tenantKey") Long tenantKey,
                                                 @PathVariable(value = "userKey") Long userKey,
                                                 @RequestBody @Valid List<String> equipmentIds);
    /**
     * 用户解绑税控设备
     */
    @ResponseBody
    @RequestMapping(name = "用户解绑税控设备", value = Path.USER_UNBIND_EQUIPMENTS, method = RequestMethod.POST)
    ResponseEntity<String> unbindPrintingEquipment(@PathVariable(value = "tenantKey") @Valid Long tenantKey,
                                                   @PathVariable(value = "userKey") @Valid Long userKey,
                                                   @RequestBody @Valid List<String> equipmentIds);

    /**
     * 用户新增绑定税控终端
     */
    @ResponseBody
    @RequestMapping(name = "用户新增绑定税控终端", value = Path.USER_BIND_TERMINALS, method = RequestMethod.POST)
    ResponseEntity<String> bindTicketTerminal(@PathVariable(value = "tenantKey") @Valid Long tenantKey,
                                              @PathVariable(value = "userKey") @Valid Long userKey,
                                              @RequestBody @Valid List<String> terminalIds);
    /**
     * 用户解绑税控终端
     */
    @ResponseBody
    @RequestMapping(name = "用户解绑税控终端", value = Path.USER_UNBIND_TERMINALS, method = RequestMethod.POST)
    ResponseEntity<String> unbindTicketTerminal(@PathVariable(value = "tenantKey") @Valid Long tenantKey,
                                                @PathVariable(value = "userKey") @Valid Long userKey,
                                                @RequestBody @Valid List<String> terminalIds);

    /**
     * 用户反绑定角色
     */
    @ResponseBody
    @RequestMapping(name = "用户反绑定角色列表", value = Path.USER_UNBIND_ROLES, method = RequestMethod.POST)
    ResponseEntity<String> unbindRoles(@PathVariable(value = "tenantKey") String tenantKey,
                                       @PathVariable(value = "userKey") String userKey,
                                       @RequestParam(value = "byTenantCode", required = false) Boolean byTenantCode,
                                       @RequestParam(value = "byUserCode", required = false) Boolean byUserCode,
                                       @RequestBody UserModel.Request.UnbindRoles unbindRoles);

    /**
     * 用户反绑定角色
     */
    default ResponseEntity<String> unbindRoles(final long tenantId, final long userId,
                                               final UserModel.Request.UnbindRoles unbindRoles) {
        // This is the mirror of bindRoles and uses its own unbind path. Both flags are false.
        return unbindRoles(String.valueOf(tenantId), String.valueOf(userId), false, false, unbindRoles);
    }

    /**
     * 用户绑定组织
     */
    @ResponseBody
    @RequestMapping(name = "用户绑定组织列表", value = Path.USER_BIND_ORGS, method = RequestMethod.POST)
    ResponseEntity<String> bindOrgs(@PathVariable(value = "tenantKey") String tenantKey,
                                    @PathVariable(value = "userKey") String userKey,
                                    @RequestParam(value = "byTenantCode", required = false) Boolean byTenantCode,
                                    @RequestParam(value = "byUserCode", required = false) Boolean byUserCode,
                                    @RequestBody UserModel.Request.BindOrgs bindOrgs);

    /**
     * 用户绑定组织
     */
    default ResponseEntity<String> bindOrgs(final long tenantId, final long userId,
                                            final UserModel.Request.BindOrgs bindOrgs) {
        // Tenant and user ids become string keys with the flags false, and the bindOrgs body is
        // forwarded as it is.
        return bindOrgs(String.valueOf(tenantId), String.valueOf(userId), false, false, bindOrgs);
    }

    /**
     * 用户反绑定组织
     */
    @ResponseBody
    @RequestMapping(name = "用户反绑定组织列表", value = Path.USER_UNBIND_ORGS, method = RequestMethod.POST)
    ResponseEntity<String> unbindOrgs(@PathVariable(value = "tenantKey") String tenantKey,
                                      @PathVariable(value = "userKey") String userKey,
                                      @RequestParam(value = "byTenantCode", required = false) Boolean byTenantCode,
                                      @RequestParam(value = "byUserCode", required = false) Boolean byUserCode,
                                      @RequestBody UserModel.Request.UnbindOrgs unbindOrgs);

    /**
     * 用户反绑定组织
     */
    default ResponseEntity<String> unbindOrgs(final long tenantId, final long userId,
                                              final UserModel.Request.UnbindOrgs unbindOrgs) {
        // This is the mirror of bindOrgs and goes to the orgs/unbind path, with both keys sent as
        // ids.
        return unbindOrgs(String.valueOf(tenantId), String.valueOf(userId), false, false, unbindOrgs);
    }

    /**
     * 更新用户状态
     */
    @ResponseBody
    @RequestMapping(name = "更新用户状态", value = Path.UPDATE_STATUS, method = RequestMethod.PATCH)
    ResponseEntity<String> updateStatus(@PathVariable(value = "tenantKey") String tenantKey,
                                        @PathVariable(value = "userKey") String userKey,
                                        @PathVariable(value = "status") @Valid @Range(max = 1) int status,
                                        @RequestParam(value = "byTenantCode", required = false) Boolean byTenantCode,
                                        @RequestParam(value = "byUserCode", required = false) Boolean byUserCode);

    /**
     * 更新用户状态
     */
    default ResponseEntity<String> updateStatus(final long tenantId, final long userId, final int status) {
        // The status value is passed through without a check here. The abstract method declares
        // @Range(max = 1), and Range's default minimum is 0, so the declared range is 0 to 1. Note
        // that status is the third argument, ahead of the two flags.
        return updateStatus(String.valueOf(tenantId), String.valueOf(userId), status, false, false);
    }

    /**
     * 获取租户下用户的资源码集合
     */
    @ResponseBody
    @RequestMapping(name = "租户下用户的资源码集合", value = Path.RESOURCES, method = RequestMethod.GET)
    ResponseEntity<Set<String>> userResources(@PathVariable(value = "tenantKey") String tenantKey,
                                              @PathVariable(value = "userKey") String userKey,
                                              @RequestParam(value = "byTenantCode", required = false) Boolean byTenantCode,
                                              @RequestParam(value = "byUserCode", required = false) Boolean byUserCode,
                                              @RequestParam(value = "loginId", required = false) String loginId,
                                              @RequestParam(value = "modules", required = false) String requestModules);

    /**
     * 获取用户的资源码集合
     */
    default ResponseEntity<Set<String>> userResources(final long tenantId, final long userId,
                                                    final String loginId, final String requestModules) {
        // The loginId and modules values are passed through as they are. The result is the set of
        // resource codes for this one user in this tenant.
        return userResources(String.valueOf(tenantId), String.valueOf(userId), false, false, loginId, requestModules);
    }

    /**
     * 获取多个应用的资源码集合
     */
    @ResponseBody
    @RequestMapping(name = "用户的多个应用资源码集合", value = Path.APPS_RESOURCES, method = RequestMethod.GET)
    ResponseEntity<Map<Long, Set<String>>> appsResources(@PathVariable(value = "tenantKey") String tenantKey,
                                                         @PathVariable(value = "userKey") String userKey,
                                                         @RequestParam(value = "byTenantCode", required = false) Boolean byTenantCode,
                                                         @RequestParam(value = "byUserCode", required = false) Boolean byUserCode,
                                                         @RequestParam(value = "appIds") String appIds,
                                                         @RequestParam(value = "loginId", required = false) String loginId,
                                                         @RequestParam(value = "modules", required = false) String requestModules);

    /**
     * 获取多个应用的资源码集合
     */
    default ResponseEntity<Map<Long, Set<String>>> appsResources(final long tenantId, final long userId, final String appIds,
                                                               final String loginId, final String requestModules) {
        // appIds is a single string and is required on the HTTP side because it has no
        // required=false. It is forwarded verbatim, so any list format is left to the caller and
        // server. The result maps each Long key to its set of resource codes.
        return appsResources(String.valueOf(tenantId), String.valueOf(userId), false, false, appIds, loginId, requestModules);
    }

    /**
     * 从excel文件中批量导入用户时的接口
     *
     */
    @ResponseBody
    @RequestMapping(name = "批量导入用户", value = Path.BATCH_IMPORT_2, method = RequestMethod.POST)
    ResponseEntity<Boolean> batchImportFromExcel(@PathVariable(value = "tenantKey") String tenantKey,
                                                 @RequestParam(value = "byTenantCode", required = false) Boolean byTenantCode,
                                                 @RequestParam("file") MultipartFile multipartFile);

    /**
     * Holds the mapping paths used by the annotations above. Interface fields are implicitly
     * public static final constants, so they can be used in annotation values.
     */
    interface Path extends Uri {

        /**
         * Spring resolves ${name:default} placeholders from properties when it reads the mappings.
         * With no properties set this becomes "/api/{tenantKey}/users"; with the version property
         * set to "/v2" it becomes "/api/{tenantKey}/v2/users".
         */
        String API_PREFIX = "${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/users";
        /**
         * PAGE and CREATE share this path. They are told apart only by HTTP method, GET for paging
         * and POST for creating.
         */
        String PAGE = API_PREFIX;
        /**
         * Listing without paging needs its own sub-path because GET on the bare prefix is already
         * taken by paging.
         */
        String LIST = API_PREFIX + "/list";
        /**
         * This is the same path as PAGE, so changing one without the other would separate create
         * from paging. The POST method is what distinguishes them.
         */
        String CREATE = API_PREFIX;
        /**
         * Takes a JSON BatchImport body by POST.
         */
        String BATCH_IMPORT = API_PREFIX + "/batch";
        /**
         * Used for the multipart upload, whose part is named "file". It is a separate path from
         * the JSON batch import, which sits one segment higher at /batch.
         */
        String BATCH_IMPORT_2 = API_PREFIX + "/batch/import";
        /**
         * The org segment has to come before users, so this path cannot be built from API_PREFIX.
         * Instead it repeats the same prefix and version placeholders, and any change to
         * API_PREFIX must be copied here by hand.
         */
        String BATCH_IMPORT_INTO_ORG = "${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/orgs/{orgKey}/users/batch";
        /**
         * UPDATE, INFO and DELETE all resolve to this path. They are told apart by PUT, GET and
         * DELETE respectively.
         */
        String UPDATE = API_PREFIX + "/{userKey}";
        /**
         * Shares UPDATE's path and is reached with GET.
         */
        String INFO = API_PREFIX + "/{userKey}";

        /**
         * Shares UPDATE's path and is reached with DELETE.
         */
        String DELETE = API_PREFIX + "/{userKey}";
        /**
         * Returns the resource-code set for one user, e.g. /api/42/users/7/resources with default
         * properties.
         */
        String RESOURCES = API_PREFIX + "/{userKey}/resources";
        /**
         * Takes appIds as a query parameter and returns the resource codes grouped per app.
         */
        String APPS_RESOURCES = API_PREFIX + "/{userKey}/apps-resources";

        /**
         * Binding is a POST to the roles collection, while unbinding below uses a separate /unbind
         * sub-path instead of HTTP DELETE.
         */
        String USER_BIND_ROLES = API_PREFIX + "/{userKey}/roles";
        /**
         * This is a POST like binding, so only the path separates unbind from bind.
         */
        String USER_UNBIND_ROLES = API_PREFIX + "/{userKey}/roles/unbind";
        /**
         * Follows the same bind pattern as roles, for orgs.
         */
        String USER_BIND_ORGS = API_PREFIX + "/{userKey}/orgs";
        /**
         * Follows the same unbind pattern as roles, a POST to the /unbind sub-path.
         */
        String USER_UNBIND_ORGS = API_PREFIX + "/{userKey}/orgs/unbind";

        /**
         * The status travels as a path segment, e.g. PATCH /api/42/users/7/status/1.
         */
        String UPDATE_STATUS = API_PREFIX + "/{userKey}/status/{status}";
        /**
         * The four equipment and terminal endpoints bind tenantKey and userKey as Long and have no
         * code flags, so only numeric ids can be used there. Each endpoint receives the item ids
         * as a JSON list of strings.
         */
        String USER_BIND_EQUIPMENTS = API_PREFIX + "/{userKey}/equipment/bind";
        /**
         * Unbinding is a POST to its own path, like the role and org unbind endpoints.
         */
        String USER_UNBIND_EQUIPMENTS = API_PREFIX + "/{userKey}/equipment/unbind";
        /**
         * Terminal binding follows the same Long-key, string-list body shape as equipment binding.
         */
        String USER_BIND_TERMINALS = API_PREFIX + "/{userKey}/terminal/bind";
        /**
         * This is the mirror of terminal binding and is also a POST.
         */
        String USER_UNBIND_TERMINALS = API_PREFIX + "/{userKey}/terminal/unbind";
    }
}
