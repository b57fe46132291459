/*
 * Declares the HTTP contract for reading a tenant's virtual organizations: a list for a user
 * within a type id, a list or a single tree model starting from a node, and a list looked up by a
 * key string. Every method is a GET that takes the tenant as the `tenantKey` path variable and an
 * optional `byTenantCode` flag. The node-based and key-based methods also take a
 * `TreeModel.Scope`, which only `listByKeys` requires. The nested `Path` interface holds the URL
 * templates the `@RequestMapping` annotations point at, so editing a constant moves the route of
 * its method. `byId` on `listByKeys` is a primitive that becomes true when the parameter is
 * absent.
 */
package com.calnelor.api.tenant.org.virtual;

import com.calnelor.api.common.Uri;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.OrgVirtualModel;
import com.calnelor.api.model.TreeModel;

import java.util.List;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Organization Virtual API 虚拟组织 interface
 *
 */
public interface OrgVirtualApi {

	/**
	 * URL templates used by the mapping annotations below; all four share one prefix, so every
	 * route changes together when the prefix properties change.
	 */
	interface Path extends Uri {
		/**
		 * Spring resolves the placeholders: with neither property set, `url.prefix` falls back to
		 * "/api" and `version` to an empty string, so the prefix becomes "/api/{tenantKey}".
		 */
		String CUSTOM_PATH_PREFIX = "${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}";
		/**
		 * With default properties this resolves to
		 * "/api/{tenantKey}/org-virtuals/{typeId}/user/{userId}", where `typeId` and `userId` must
		 * parse as Long.
		 */
		String LIST_BY_USERID = CUSTOM_PATH_PREFIX + "/org-virtuals/{typeId}/user/{userId}";
		String LIST_BY_NODEID = CUSTOM_PATH_PREFIX + "/org-virtuals/list/node/{nodeId}";
		/**
		 * This path has the same shape as `LIST_BY_NODEID` with `nodeId` "keys". Spring ranks a
		 * literal segment ahead of a `{nodeId}` variable, so "/list/node/keys" reaches
		 * `listByKeys`.
		 */
		String LIST_BY_NODE_KEYS = CUSTOM_PATH_PREFIX + "/org-virtuals/list/node/keys";
		/**
		 * Differs from `LIST_BY_NODEID` only in the "tree" segment, which is how the single-root
		 * tree response is told apart from the flat list.
		 */
		String TREE_BY_NODEID = CUSTOM_PATH_PREFIX + "/org-virtuals/tree/node/{nodeId}";
	}

	/**
	 * 根据用户id查 虚拟组织
	 *
	 * @return 虚拟组织列表
	 */
	@ResponseBody
	@RequestMapping(name = "根据用户id查询组织（返回当前节点与子节点）", value = Path.LIST_BY_USERID, method = RequestMethod.GET)
	ResponseEntity<List<OrgVirtualModel.Response.Model>> listByUserId(
			@PathVariable("tenantKey") String tenantKey,
			@PathVariable("typeId") Long typeId,
			@PathVariable("userId") Long userId,
			@RequestParam(value = "byTenantCode", required = false) Boolean byTenantCode
	);


	/**
	 * 根据节点id查 展示虚拟组织列表
	 *
	 * @param nodeId 节点ID
	 * @return 虚拟组织列表
	 */
	@ResponseBody
	@RequestMapping(name = "根据节点id查询组织（返回当前节点与子节点-列表）", value = Path.LIST_BY_NODEID, method = RequestMethod.GET)
	ResponseEntity<List<OrgVirtualModel.Response.Model>> listByNodeId(
			@PathVariable("tenantKey") String tenantKey,
			@PathVariable("nodeId") Long nodeId,
			@RequestParam(value = "byTenantCode", required = false) Boolean byTenantCode,
			@RequestParam(value = "scope", required = false) TreeModel.Scope scope
	);

	/**
	 * 根据节点id查 展示虚拟组织树 (包含下级组织)
	 *
	 * @param nodeId 节点ID
	 * @return 虚拟组织列表
	 */
	@ResponseBody
	@RequestMapping(name = "根据节点id查询组织（返回当前节点与子节点-tree）", value = Path.TREE_BY_NODEID, method = RequestMethod.GET)
	ResponseEntity<OrgVirtualModel.Response.Model> treeByNodeId(
			@PathVariable("tenantKey") String tenantKey,
			@PathVariable("nodeId") Long nodeId,
			@RequestParam(value = "byTenantCode", required = false) Boolean byTenantCode,
			@RequestParam(value = "scope", required = false) TreeModel.Scope scope
	);

	/**
	 * 根据ids/codes查 展示虚拟组织列表
	 *
	 * @param orgVirtualKeys 虚拟组织key
	 * @return 虚拟组织列表
	 */
	@ResponseBody
	@RequestMapping(name = "根据ids/code查询(虚拟)组织（返回ids/codes对应分组）", value = Path.LIST_BY_NODE_KEYS, method = RequestMethod.GET)
	ResponseEntity<List<OrgVirtualModel.Response.Model>> listByKeys(
			@PathVariable("tenantKey") String tenantKey,
			@RequestParam(value = "byTenantCode", required = false) Boolean byTenantCode,
			@RequestParam(value = "scope") TreeModel.Scope scope,
			@RequestParam(value = "nodeTypeId") Integer nodeTypeId,
			@RequestParam(value = "byId", required = false, defaultValue = "true") boolean byId,
			@RequestParam(value = "orgVirtualKeys") String orgVirtualKeys);

}
