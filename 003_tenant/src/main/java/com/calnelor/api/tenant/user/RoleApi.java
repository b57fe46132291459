/*
 * Declares the HTTP contract for a tenant's roles: paging, single and batch creation, update,
 * status change, lookup, deletion, listing a role's users and resources, binding and unbinding
 * users, binding resource sets, and a file import. Every endpoint takes the tenant as a String
 * `tenantKey` path variable, and those that act on one role also take a String `roleKey`. Every
 * endpoint except `batchImportBind` also has a default overload that takes numeric ids. That
 * overload converts the ids with `String.valueOf`, sets the `byTenantCode` and `byRoleCode` flags
 * it handles to false, and delegates to the annotated method. Callers holding numeric ids use
 * these overloads; callers holding other keys call the annotated methods directly.
 */
package com.calnelor.api.tenant.user;

import com.calnelor.api.common.Uri;
import com.calnelor.api.common.response.ResponseBoolenEntity;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.domain.account.AccountDto;
import com.calnelor.domain.org.OrgDto;
import com.calnelor.domain.resource.ResourceDto;
import com.calnelor.domain.tenant.RoleDto;
import com.calnelor.domain.user.UserDto;
import com.calnelor.domain.validation.ValidationGroup;

import java.util.List;

import javax.validation.Valid;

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
import org.springframework.web.multipart.MultipartFile;

/**
 * Role API 角色服务
 *
 */
public interface RoleApi {

    /**
     * Several templates below are the same string and are told apart only by HTTP method, so two
     * identical templates must never be mapped with the same method.
     */
    interface Path extends Uri {
        /**
         * With neither property set, this resolves to "/api/{tenantKey}/roles". `PAGE` and
         * `CREATE` are identical strings and are split by GET versus POST.
         */
        String PAGE = "${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/roles";
        String LIST = "${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/roles/list";
        String CREATE = "${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/roles";
        /**
         * "/roles/batch" has the same shape as "/roles/{roleKey}", but no POST is mapped on the
         * `{roleKey}` template, so a POST here always reaches `batchCreate`.
         */
        String BATCH_CREATE = "${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/roles/batch";
        /**
         * `UPDATE`, `INFO` and `DELETE` are the same template and are split by PUT, GET and DELETE
         * respectively.
         */
        String UPDATE = "${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/roles/{roleKey}";
        String UPDATE_STATUS = "${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/roles/{roleKey}/status/{status}";
        String INFO = "${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/roles/{roleKey}";
        String DELETE = "${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/roles/{roleKey}";
        /**
         * `USERS` and `BIND_USERS` are the same template, split by GET (list) versus POST (bind).
         */
        String USERS = "${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/roles/{roleKey}/users";
        String RESOURCES = "${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/roles/{roleKey}/resources";
        /**
         * Matches the shape of "/roles/{roleKey}" with `roleKey` "resource-sets". It is only
         * mapped for POST, and Spring prefers the literal path.
         */
        String BIND_RESOURCE_SET = "${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/roles/resource-sets";
        String BIND_USERS = "${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/roles/{roleKey}/users";
        /**
         * Unbinding needs the extra "/unbind" segment because POST on ".../users" is already taken
         * by `bindUsers`.
         */
        String UNBIND_USERS = "${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/roles/{roleKey}/users/unbind";
        /**
         * Has the same shape and method (POST) as `BIND_USERS` with `roleKey` "bind". Spring ranks
         * the all-literal template first, so this path reaches `batchImportBind`. Renaming either
         * template can change which method a request hits.
         */
        String BATCH_IMPORT = "${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/roles/bind/users";
    }

    /**
     * 角色分页列表.
     */
    @ResponseBody
    @RequestMapping(name = "角色分页列表", value = Path.PAGE, method = RequestMethod.GET)
    <T extends RoleDto> ResponseEntity<Page<T>> page(
            @PathVariable("tenantKey") String tenantKey,
            @SpringQueryMap RoleModel.Request.Query query,
            Pageable pageable
    );

    /**
     * 角色分页列表.
     */
    default <T extends RoleDto> ResponseEntity<Page<T>> page(long tenantId,
                                                             RoleModel.Request.Query query, Pageable pageable) {
        // Changes the caller's query object before delegating. The flag must be set here because
        // the query travels as request parameters via `@SpringQueryMap`. A null query fails with
        // `NullPointerException` at this line.
        query.setByTenantCode(false);
        // The numeric id becomes the tenant key as text, for example 42 becomes "42".
        return page(String.valueOf(tenantId), query, pageable);
    }

    /**
     * 新增角色.
     */
    @ResponseBody
    @RequestMapping(name = "新增角色", value = Path.CREATE, method = RequestMethod.POST)
    <T extends RoleDto> ResponseEntity<T> create(
            @PathVariable("tenantKey") String tenantKey, @RequestParam(value = "byTenantCode", required = false) Boolean byTenantCode,
            @RequestBody @Validated(ValidationGroup.OnCurrentTenantCreate.class) RoleModel.Request.Create model
    );

    /**
     * 新增角色.
     */
    default <T extends RoleDto> ResponseEntity<T> create(long tenantId, RoleModel.Request.Create model) {
        // Sends `byTenantCode` explicitly as false rather than leaving the optional parameter
        // absent (null).
        return create(String.valueOf(tenantId), false, model);
    }

    /**
     * 新增角色.
     */
    @ResponseBody
    @RequestMapping(name = "新增角色", value = Path.BATCH_CREATE, method = RequestMethod.POST)
    <R extends RoleDto> ResponseEntity<List<R>> batchCreate(
            @PathVariable("tenantKey") String tenantKey, @RequestParam(value = "byTenantCode", required = false) Boolean byTenantCode,
            @RequestBody List<RoleModel.Request.Save> models
    );

    /**
     * 新增角色.
     */
    default <R extends RoleDto> ResponseEntity<List<R>> batchCreate(long tenantId, List<RoleModel.Request.Save> models) {
        // Same conversion as the single create: the tenant id is stringified and `byTenantCode` is
        // fixed to false. The model list is passed through unchanged.
        return batchCreate(String.valueOf(tenantId), false, models);
    }

    /**
     * 批量绑定功能集合
     *
     * @param bindResourceSets 角色功能集合
     * @return 批量绑定功能码对应表
     */
    @ResponseBody
    @RequestMapping(name = "批量绑定功能集合", value = Path.BIND_RESOURCE_SET, method = RequestMethod.POST)
    ResponseBoolenEntity<Boolean, RoleModel.Request.BindResourceSet> bindResourceSets(
            @PathVariable("tenantKey") String tenantKey, @RequestParam(value = "byTenantCode", required = false) Boolean byTenantCode,
            @RequestBody @Valid List<RoleModel.Request.BindResourceSet> bindResourceSets
    );

    /**
     * 批量绑定功能集合
     *
     * @param bindResourceSets 角色功能集合
     * @return 批量绑定功能码对应表
     */
    default ResponseBoolenEntity<Boolean, RoleModel.Request.BindResourceSet> bindResourceSets(
            long tenantId, List<RoleModel.Request.BindResourceSet> bindResourceSets) {
        // Forwards the list unchanged with `byTenantCode` false. The `@Valid` on the annotated
        // method applies to the list it receives.
        return bindResourceSets(String.valueOf(tenantId), false, bindResourceSets);
    }

    /**
     * 更新角色
     *
     * @param roleKey role key
     * @param model   角色信息
     * @return 角色信息
     */
    @ResponseBody
    @RequestMapping(name = "更新角色", value = Path.UPDATE, method = RequestMethod.PUT)
    <T extends RoleDto> ResponseEntity<T> update(
            @PathVariable("tenantKey") String tenantKey,
            @PathVariable("roleKey") String roleKey, @RequestParam(value = "byTenantCode", required = false) Boolean byTenantCode,
            @RequestParam(value = "byRoleCode", required = false) Boolean byRoleCode,
            @RequestBody @Valid RoleModel.Request.Update model
    );

    /**
     * 更新角色
     *
     * @param roleId   roleId
     * @param model    角色信息
     * @return 角色信息
     */
    default <T extends RoleDto> ResponseEntity<T> update(
            long tenantId, long roleId, RoleModel.Request.Update model) {
        // Both ids are stringified and both flags are false. For example, (7, 15) sends
        // `tenantKey` "7" and `roleKey` "15".
        return update(String.valueOf(tenantId), String.valueOf(roleId), false, false, model);
    }

    /**
     * 更新角色状态
     *
     * @param roleKey role key
     * @param status  状态
     * @return 更新结果
     */
    @ResponseBody
    @RequestMapping(name = "更新角色状态", value = Path.UPDATE_STATUS, method = RequestMethod.PATCH)
    ResponseEntity<String> updateStatus(
            @PathVariable("tenantKey") String tenantKey,
            @PathVariable("roleKey") String roleKey, @RequestParam(value = "byTenantCode", required = false) Boolean byTenantCode,
            @RequestParam(value = "byRoleCode", required = false) Boolean byRoleCode,
            @PathVariable("status") @Valid @Range(max = 1L) int status
    );

    /**
     * 更新角色状态
     *
     * @param tenantId tenantId
     * @param roleId   roleId
     * @param status   状态
     * @return 更新结果
     */
    default ResponseEntity<String> updateStatus(long tenantId, long roleId, int status) {
        // The status is forwarded unchanged, so this overload itself does not enforce the 0–1
        // range declared on the annotated method.
        return updateStatus(String.valueOf(tenantId), String.valueOf(roleId), false, false, status);
    }

    /**
     * 角色信息.
     */
    @ResponseBody
    @RequestMapping(name = "角色信息", value = Path.INFO, method = RequestMethod.GET)
    <T extends RoleDto> ResponseEntity<T> info(
            @PathVariable("tenantKey") String tenantKey,
            @PathVariable("roleKey") String roleKey, @RequestParam(value = "byTenantCode", required = false) Boolean byTenantCode,
            @RequestParam(value = "byRoleCode", required = false) Boolean byRoleCode
    );

    /**
     * 角色信息.
     */
    default <T extends RoleDto> ResponseEntity<T> info(long tenantId, long roleId) {
        // Same id conversion as `update`: `tenantKey` and `roleKey` are the decimal strings of the
        // ids, and both flags are false.
        return info(String.valueOf(tenantId), String.valueOf(roleId), false, false);
    }

    /**
     * 删除角色
     *
     * @param roleKey role key
     * @return 删除结果
     */
    @ResponseBody
    @RequestMapping(name = "删除角色", value = Path.DELETE, method = RequestMethod.DELETE)
    ResponseEntity<String> delete(
            @PathVariable("tenantKey") String tenantKey,
            @PathVariable("roleKey") String roleKey, @RequestParam(value = "byTenantCode", required = false) Boolean byTenantCode,
            @RequestParam(value = "byRoleCode", required = false) Boolean byRoleCode
    );

    /**
     * 删除角色
     *
     * @param roleId roleId
     * @return 删除结果
     */
    default ResponseEntity<String> delete(long tenantId, long roleId) {
        // Stringifies both ids and passes both flags as false, the same way as `info` and
        // `update`.
        return delete(String.valueOf(tenantId), String.valueOf(roleId), false, false);
    }

    /**
     * 角色用户列表.
     */
    @ResponseBody
    @RequestMapping(name = "角色用户列表", value = Path.USERS, method = RequestMethod.GET)
    <U extends UserDto<O, R, A>, O extends OrgDto<O>, R extends RoleDto, A extends AccountDto> ResponseEntity<Page<U>> users(
            @PathVariable("tenantKey") String tenantKey,
            @PathVariable("roleKey") String roleKey,
            @SpringQueryMap UserModel.Request.Query query, Pageable pageable
    );

    /**
     * 角色用户列表.
     */
    default <U extends UserDto<O, R, A>, O extends OrgDto<O>, R extends RoleDto, A extends AccountDto> ResponseEntity<Page<U>> users(
            long tenantId,
            long roleId,
            UserModel.Request.Query query, Pageable pageable) {
        // The annotated `users` method has no separate flag parameters, so both flags must travel
        // inside the query object and be set before delegating. A null query throws here.
        query.setByTenantCode(false);
        // Without this, `byRoleCode` would keep whatever value the caller left on the query.
        query.setByRoleCode(false);
        // The query object carries the flags set above, and `pageable` is passed through as given.
        return users(String.valueOf(tenantId), String.valueOf(roleId), query, pageable);
    }

    /**
     * 角色资源码列表.
     */
    @ResponseBody
    @RequestMapping(name = "角色资源码列表", value = Path.RESOURCES, method = RequestMethod.GET)
    <T extends ResourceDto> ResponseEntity<Page<T>> resources(
            @PathVariable("tenantKey") String tenantKey,
            @PathVariable("roleKey") String roleKey, @RequestParam(value = "byTenantCode", required = false) Boolean byTenantCode,
            @RequestParam(value = "byRoleCode", required = false) Boolean byRoleCode,
            Pageable pageable
    );

    /**
     * 角色资源码列表.
     */
    default <T extends ResourceDto> ResponseEntity<Page<T>> resources(
            long tenantId, long roleId, Pageable pageable) {
        // Pageable is forwarded untouched, and both flags are false, as in the other id-based
        // overloads.
        return resources(String.valueOf(tenantId), String.valueOf(roleId), false, false, pageable);
    }

    /**
     * 角色批量绑定用户.
     */
    @ResponseBody
    @RequestMapping(name = "角色批量绑定用户", value = Path.BIND_USERS, method = RequestMethod.POST)
    ResponseEntity<String> bindUsers(
            @PathVariable("tenantKey") String tenantKey,
            @PathVariable("roleKey") String roleKey, @RequestParam(value = "byTenantCode", required = false) Boolean byTenantCode,
            @RequestParam(value = "byRoleCode", required = false) Boolean byRoleCode,
            @RequestBody RoleModel.Request.BindUsers bindUsers
    );

    /**
     * 角色批量绑定用户.
     */
    default ResponseEntity<String> bindUsers(long tenantId, long roleId, RoleModel.Request.BindUsers bindUsers) {
        // Converts the ids, fixes both flags to false and forwards the bind body unchanged.
        return bindUsers(String.valueOf(tenantId), String.valueOf(roleId), false, false, bindUsers);
    }

    /**
     * 角色批量反绑定用户.
     */
    @ResponseBody
    @RequestMapping(name = "角色批量反绑定用户", value = Path.UNBIND_USERS, method = RequestMethod.POST)
    ResponseEntity<String> unbindUsers(
            @PathVariable("tenantKey") String tenantKey,
            @PathVariable("roleKey") String roleKey, @RequestParam(value = "byTenantCode", required = false) Boolean byTenantCode,
            @RequestParam(value = "byRoleCode", required = false) Boolean byRoleCode,
            @RequestBody RoleModel.Request.UnbindUsers unbindUsers
    );

    /**
     * 角色批量反绑定用户.
     */
    default ResponseEntity<String> unbindUsers(long tenantId, long roleId, RoleModel.Request.UnbindUsers unbindUsers) {
        // Mirrors `bindUsers` but targets the "/unbind" POST, with the same id conversion and
        // false flags.
        return unbindUsers(String.valueOf(tenantId), String.valueOf(roleId), false, false, unbindUsers);
    }

    /**
     * 批量导入关联账号和角色.
     */
    @ResponseBody
    @RequestMapping(name = "批量导入关联账号和角色", value = Path.BATCH_IMPORT, method = RequestMethod.POST)
    <T extends RoleDto> ResponseEntity<T> batchImportBind(
            @PathVariable("tenantKey") String tenantKey, @RequestParam(value = "byTenantCode", required = false) Boolean byTenantCode,
            @RequestParam("file") MultipartFile file
    );
}
