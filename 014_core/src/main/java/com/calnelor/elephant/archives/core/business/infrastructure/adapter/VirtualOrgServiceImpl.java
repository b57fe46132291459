/*
 * Fetches a user's virtual organisations and the HR org structures linked to them through remote
 * user-center clients, turning every failure into an empty result. Each of the three remote
 * lookups wraps its client call in Try and logs the elapsed time from a Guava Stopwatch. It
 * returns an empty list if the call threw, and otherwise returns the result only when the response
 * code equals UserCenterResponse.OK. The single-org lookup reuses the user-level list and picks
 * the matching id. Calls share no state beyond the two injected clients.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.adapter;

import com.google.common.base.Stopwatch;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.OrgVirtualModel;
import com.calnelor.api.model.OrgVirtualOrgStructRelModel;
import com.calnelor.api.model.TreeModel;
import com.calnelor.domain.orgVirtual.OrgVirtualOrgStructDTO;
import com.calnelor.elephant.archives.core.business.infrastructure.UserCenterResponse;
import com.calnelor.elephant.archives.core.business.infrastructure.port.VirtualOrgService;
import com.calnelor.elephant.archives.core.business.util.JsonUtils;
import com.calnelor.feign.tenant.org.virtual.OrgVirtualFeignClient;
import com.calnelor.feign.tenant.org.virtual.OrgVirtualOrgStructRelFeignClient;

import io.vavr.control.Try;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.val;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

@Service
public class VirtualOrgServiceImpl implements VirtualOrgService {
    private static final Logger log = LoggerFactory.getLogger(VirtualOrgServiceImpl.class);

    private final OrgVirtualFeignClient orgVirtualFeignClient;

    private final OrgVirtualOrgStructRelFeignClient orgVirtualOrgStructRelFeignClient;

    /**
     * Keeps only entries whose status equals 1. A thrown call and a non-OK code both yield an
     * immutable empty list, so callers cannot tell a failure from no data.
     */
    @Override
    public List<OrgVirtualModel.Response.Model> getUsingVirtualOrg(long tenantId, long userId) {
        log.info("根据tenantId:{},userid:{} 查询virtual org,start", tenantId, userId);
        Stopwatch stopwatch = Stopwatch.createStarted();
        // Try.toEither turns a thrown exception into a Left, so a remote failure never propagates
        // out of this method.
        val respEntity = Try.of(() -> orgVirtualFeignClient.listByUserId(String.valueOf(tenantId), 1L,
                userId, false)).toEither();

        // The stopwatch is stopped before the outcome is checked, so the logged time covers failed
        // calls as well as successful ones.
        log.info("根据tenantId:{},userid:{} 查询virtual org,end,{}", tenantId, userId, stopwatch.stop());

        if (respEntity.isLeft()) {
            log.warn("根据tenant和userid获取虚拟组织失败", respEntity.getLeft());
            return Collections.emptyList();
        }

        // Equality is tested from the constant side, so a null response code counts as failure
        // instead of throwing.
        val success = UserCenterResponse.OK.equals(respEntity.get().getCode());
        if (success) {
            log.info("根据tenantId:{},userid:{} 查询virtual org,success:{}", tenantId, userId, JsonUtils.toJsonString(respEntity.get().getResult()));
            // For example, a result holding orgs with statuses 1, 0 and 1 returns the two with
            // status 1, in their original order.
            return respEntity.get().getResult().stream()
                .filter(org -> org.getStatus() == 1)
                .collect(Collectors.toList());
        }

        log.info("根据tenantId:{},userid:{} 查询virtual org,fail", tenantId, userId);
        return Collections.emptyList();
    }

    @Override
    public Optional<OrgVirtualModel.Response.Model> getUsingVirtualOrg(long tenantId, long userId, long virtualOrgId) {
        // Runs the full remote lookup on every call, so the status filter applies here too.
        // findAny is empty when the id is absent, including when the remote call failed.
        return getUsingVirtualOrg(tenantId, userId).stream().filter(org -> org.getOrgVirtualId().equals(virtualOrgId)).findAny();
    }

    /**
     * Fetches one page of HR org relations for a virtual org. PageRequest.of throws on a negative
     * page or a size below 1, but it is built inside the Try lambda, so such input also ends as an
     * empty list.
     */
    @Override
    public List<OrgVirtualOrgStructDTO> getOrgListByVirtualId(long tenantId, long orgVirtualId, int page, int size) {
        log.info("根据tenantId:{},orgVirtualId:{} 查询hr org,start", tenantId, orgVirtualId);
        Stopwatch stopwatch = Stopwatch.createStarted();
        // The tenant id goes into the query and also, as a string, into the client's first
        // argument.
        val query = new OrgVirtualOrgStructRelModel.Request.Query();
        query.setTenantId(tenantId);
        query.setOrgVirtualId(orgVirtualId);
        val respEntity = Try.of(() -> orgVirtualOrgStructRelFeignClient.page(String.valueOf(tenantId), query,
                PageRequest.of(page, size))).toEither();

        log.info("根据tenantId:{},orgVirtualId:{} 查询hr org,end,{}", tenantId, orgVirtualId, stopwatch.stop());

        if (respEntity.isLeft()) {
            log.warn("根据tenant和orgVirtualId获取HR组织失败", respEntity.getLeft());
            return Collections.emptyList();
        }

        val success = UserCenterResponse.OK.equals(respEntity.get().getCode());
        if (success) {
            log.info("根据tenantId:{},orgVirtualId:{} 查询hr org,success:{}", tenantId, orgVirtualId, JsonUtils.toJsonString(respEntity.get().getResult()));
            // toList gives only this page's entries, and no status filter is applied here, unlike
            // the two virtual-org lookups.
            return respEntity.get().getResult().toList();
        }

        log.info("根据tenantId:{},orgVirtualId:{} 查询hr org,fail", tenantId, orgVirtualId);
        return Collections.emptyList();
    }

    @Override
    public List<OrgVirtualModel.Response.Model> getOrgListByVirtualNodeId(long tenantId, long orgVirtualNodeId) {
        log.info("根据tenantId:{},orgVirtualNodeId:{} 查询hr org,start", tenantId, orgVirtualNodeId);
        Stopwatch stopwatch = Stopwatch.createStarted();
        // Asks the client for the node's children scope and then keeps entries with status 1, the
        // same way as the user-level lookup.
        val respEntity = Try.of(() -> orgVirtualFeignClient.listByNodeId(String.valueOf(tenantId), orgVirtualNodeId, false, TreeModel.Scope.CHILDREN)).toEither();

        log.info("根据tenantId:{},orgVirtualNodeId:{} 查询hr org,end,{}", tenantId, orgVirtualNodeId, stopwatch.stop());

        if (respEntity.isLeft()) {
            log.warn("根据tenant和orgVirtualNodeId获取HR组织失败", respEntity.getLeft());
            return Collections.emptyList();
        }

        val success = UserCenterResponse.OK.equals(respEntity.get().getCode());
        if (success) {
            log.info("根据tenantId:{},orgVirtualNodeId:{} 查询hr org,success:{}", tenantId, orgVirtualNodeId, JsonUtils.toJsonString(respEntity.get().getResult()));
            return respEntity.get().getResult().stream()
                    .filter(org -> org.getStatus() == 1)
                    .collect(Collectors.toList());
        }

        log.info("根据tenantId:{},orgVirtualNodeId:{} 查询hr org,fail", tenantId, orgVirtualNodeId);
        return Collections.emptyList();
    }

    /**
     * Constructor injection fills both final client fields; Spring uses this sole constructor.
     */
    public VirtualOrgServiceImpl(OrgVirtualFeignClient orgVirtualFeignClient, OrgVirtualOrgStructRelFeignClient orgVirtualOrgStructRelFeignClient) {
        this.orgVirtualFeignClient = orgVirtualFeignClient;
        this.orgVirtualOrgStructRelFeignClient = orgVirtualOrgStructRelFeignClient;
    }
}
