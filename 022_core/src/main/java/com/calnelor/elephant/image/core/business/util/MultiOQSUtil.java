/*
 * Runs work once per configured tenant when no tenant is bound to the current context, and only
 * once for the bound tenant otherwise. run and call fan the work out on the injected pool, and
 * each task binds its tenant code into the context service and clears it afterwards. run waits for
 * all tasks, and call gathers their results in tenant-list order. getTenantCodeByTenantId resolves
 * ids through a configured map, falling back to the user center and caching hits.
 */
package com.calnelor.elephant.image.core.business.util;

import com.calnelor.domain.tenant.TenantDto;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.image.core.facade.adapter.usercenter.UserCenterFacade;
import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * 按租户分别执行 OQS 操作的工具类
 */
@Component(value = "imageMultiOQSUtil")
@Primary
public class MultiOQSUtil {
    private static final Logger log = LoggerFactory.getLogger(MultiOQSUtil.class);

    private final ContextService contextService;
    private final UserCenterFacade userCenterFacade;
    private final ExecutorService multiOQSThreadPool;

    /**
     * These are the tenant codes to fan out over. When this list is empty, run executes nothing
     * and call returns an empty list.
     */
    @Value("${image.oqsengine.sdk.exec.mutlitenant.tenants:}")
    private List<String> tenants;

    /**
     * Id-to-code map read from a SpEL map-literal property. It is volatile because lookups read it
     * without locking, while new entries are published by replacing the whole map.
     */
    @Value("#{${xforce.tenantCode}}")
    private volatile Map<Long, String> tenantCode;

    public <T> void run(Runnable runnable) {
        String tenantCode = contextService.get(ContextKeys.StringKeys.TENANTCODE_KEY);
        // A tenant is already bound, so the work runs inline on the calling thread for that tenant
        // only.
        if (StringUtils.isNotBlank(tenantCode)) {
            runnable.run();
            return;
        }

        List<CompletableFuture> futures = new ArrayList<>();

        tenants.forEach(tenant ->
                futures.add(CompletableFuture.runAsync(() -> {
                    try {
                        log.info("正在尝试租户【{}】对应的oqs", tenant);
                        contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, tenant);
                        runnable.run();
                        log.info("租户【{}】对应的oqs已执行完毕", tenant);
                    } finally {
                        // Pool threads are reused, so clearing stops one tenant's code leaking
                        // into the next task on the same thread.
                        contextService.clear();
                    }
                }, multiOQSThreadPool))
        );

        // Blocks until every tenant finishes. If any task threw, join then throws a
        // CompletionException wrapping it.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
    }

    public <T> List<T> call(Callable<T> callable) {
        String tenantCode = contextService.get(ContextKeys.StringKeys.TENANTCODE_KEY);
        if (StringUtils.isNotBlank(tenantCode)) {
            try {
                // The single-tenant path still returns a list, with one element. Checked
                // exceptions become ElephantException.
                return Arrays.asList(callable.call());
            } catch (Exception e) {
                throw new ElephantException(e);
            }
        }

        List<Future> futures = new ArrayList<>();

        tenants.forEach(tenant ->
                futures.add(multiOQSThreadPool.submit(() -> {
                    try {
                        log.info("正在尝试租户【{}】对应的oqs", tenant);
                        contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, tenant);
                        T t = callable.call();
                        log.info("租户【{}】对应的oqs已执行完毕", tenant);
                        return t;
                    } catch (Exception e) {
                        throw new ElephantException(e);
                    } finally {
                        contextService.clear();
                    }
                }))
        );


        // Results follow tenant-list order. The first failed future in that order aborts
        // collection with an ElephantException, even if later tenants succeeded.
        return futures.stream()
                .map(future -> {
                    try {
                        return (T) future.get();
                    } catch (Exception e) {
                        throw new ElephantException(e);
                    }
                })
                .collect(Collectors.toList());
    }

    public String getTenantCodeByTenantId(Long tenantId) {
        if (tenantId == null) {
            log.error("tenantId为空");
            return null;
        }

        if (tenantCode.containsKey(tenantId)) {
            return tenantCode.get(tenantId);
        }

        Optional<TenantDto> tenantDtoOpt = userCenterFacade.getTenantByTenantId(tenantId);

        // Copy-on-write under the monitor means concurrent misses cannot drop each other's
        // additions, and readers only see complete maps. Only found tenants are cached, so an
        // unknown id queries the user center again on every call.
        String tenantCode = tenantDtoOpt.map(tenantDto -> {
            synchronized (this) {
                Map<Long, String> copy = new HashMap<>(this.tenantCode);
                copy.put(tenantId, tenantDto.getTenantCode());
                this.tenantCode = copy;
            }
            return tenantDto.getTenantCode();
        }).orElseGet(() -> {
            log.error("tenantId未查询到数据");
            return null;
        });

        return tenantCode;
    }

    public MultiOQSUtil(ContextService contextService,
                        UserCenterFacade userCenterFacade,
                        ExecutorService multiOQSThreadPool) {
        this.contextService = contextService;
        this.userCenterFacade = userCenterFacade;
        this.multiOQSThreadPool = multiOQSThreadPool;
    }
}
