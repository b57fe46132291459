/*
 * Runs the auto-scan once the Spring context is refreshed. On each refresh event it first builds,
 * on the event thread, a scan body from the configured routes, the resource codes read from the
 * YAML and properties files, and the application's request mappings. It publishes that body
 * through the static fields of RequestMappingsHolder, where the mappings servlet also reads it. It
 * then hands a retry loop to a single worker thread that posts the body through
 * AutoscanApi.batchScan. setApplicationContext must have run before the event, since the mappings
 * are collected from the stored context.
 */
package com.calnelor.tenant.security.autoscan.listener;

import com.calnelor.api.global.autoscan.AutoscanApi;
import com.calnelor.tenant.security.autoscan.config.AutoScanProperties;
import com.calnelor.tenant.security.autoscan.model.AutoScanBody;
import com.calnelor.tenant.security.autoscan.model.RequestMappingsHolder;
import com.calnelor.tenant.security.autoscan.model.ResourceItem;
import com.calnelor.tenant.security.autoscan.utils.AuthorizationInfoUtils;
import com.calnelor.tenant.security.autoscan.utils.ResourceCodeUtils;
import com.calnelor.tenant.security.core.api.response.ResponseEntity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

public class AutoScanApplicationContextListener implements ApplicationContextAware, ApplicationListener<ContextRefreshedEvent> {

    private static final Logger log = LoggerFactory.getLogger(AutoScanApplicationContextListener.class);

    private final AutoScanProperties autoScanProperties;

    public AutoScanApplicationContextListener(AutoScanProperties autoScanProperties) {
        this.autoScanProperties = autoScanProperties;
        log.info("tenant-security.AutoScanApplicationContextListener initialized");
    }

    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * Set to true at the start of each attempt and reset only when an attempt throws, so it stays
     * true after a completed scan; a later refresh event then rebuilds the body, but its loop
     * exits at once without calling the API.
     */
    private final AtomicBoolean locker = new AtomicBoolean(false);

    @Autowired
    private AutoscanApi routeApi;

    /**
     * One worker, so loops submitted by successive refresh events run one after another, never
     * side by side.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Override
    public void onApplicationEvent(ContextRefreshedEvent contextRefreshedEvent) {
        this.buildAutoScanBody();

        // Attempt counter local to this event: at most 10 attempts, each failure followed by a 30
        // second pause.
        AtomicInteger count = new AtomicInteger(0);
        executorService.execute(() -> {
        while (!locker.get() && count.get() < 10) {
            if (count.get() > 0) {
                log.info("Autoscan,重试第{}次", count.get());
            }
            locker.compareAndSet(false, true);
            log.info("Autoscan,进入应用监听方法");
            {
                try {
                    log.info("Autoscan,进入调用自动扫描功能方法");
                    this.doAutoScan();
                } catch (Exception e) {
                    log.error("Autoscan,调用自动扫描功能失败", e);
                    // Reopens the loop condition so the next pass retries; without it a failure
                    // would end the loop after one attempt.
                    locker.set(false);
                    try {
                        int wait = 30;
                        Thread.sleep(wait * 1000);
                        log.info("Autoscan,等待{}秒重试", wait);
                    } catch (InterruptedException interruptedException) {
                        log.warn(interruptedException.getMessage());
                        // An interrupt during the pause abandons the remaining retries; the
                        // finally block still counts this attempt.
                        return;
                    }
                } finally {
                    count.getAndIncrement();
                }
            }
        }
        });
    }

    private void buildAutoScanBody() {
        // A blank route setting throws out of the event callback before any scan task is
        // submitted.
        if (StringUtils.isBlank(autoScanProperties.getRouteIds())) {
            throw new RuntimeException("Autoscan,启动自动扫描, 却没配置路由 routeIds.");
        }

        if (StringUtils.isBlank(autoScanProperties.getRoutePaths())) {
            throw new RuntimeException("Autoscan,启动自动扫描, 却没配置路由 routePaths.");
        }

        Properties mergedProperties = null;
        Properties yaml = ResourceCodeUtils.readYmlResource(autoScanProperties.getYamlPath());
        if (yaml != null) {
            mergedProperties = yaml;
        }
        Properties properties = ResourceCodeUtils.readPropertiesResource(autoScanProperties.getPropertiesPath());
        if (properties != null) {
            if (mergedProperties == null) {
                mergedProperties = properties;
            } else {
                // The YAML result is reused as the merged set, so properties-file entries replace
                // YAML ones with the same key.
                mergedProperties.putAll(properties);
            }
        }

        List<ResourceItem> resources;
        if (mergedProperties != null) {
            resources = new ArrayList<>(mergedProperties.size());
            for (Map.Entry<Object, Object> entry : mergedProperties.entrySet()) {
                ResourceItem resourceItem = new ResourceItem();
                // Every dot in the key becomes a colon, for example key order.list.read with value
                // Read orders gives code order:list:read named Read orders.
                resourceItem.setResourceCode(StringUtils.replace(entry.getKey().toString(), ".", ":"));
                resourceItem.setResourceName(entry.getValue().toString());
                resources.add(resourceItem);
            }
        } else {
            resources = new ArrayList<>();
        }

        Set<String> resourceCodeSet = new HashSet<>();
        if (!CollectionUtils.isEmpty(resources)) {
            resources.stream().filter(Objects::nonNull)
                    .forEach(item -> resourceCodeSet.add(item.getResourceCode()));
        }

        // Blank values were rejected above, so these only strip surrounding whitespace.
        String routeIds = StringUtils.trimToNull(autoScanProperties.getRouteIds());
        String routePaths = StringUtils.trimToNull(autoScanProperties.getRoutePaths());

        // The same mappings map is kept on its own and also sent in the body as aaMap.
        RequestMappingsHolder.REQUEST_MAPPINGS = AuthorizationInfoUtils.getAuthorizationUriAuthorizationInfoMap(applicationContext, null);

        RequestMappingsHolder.AUTO_SCAN_BODY = AutoScanBody.builder()
                .aaMap(RequestMappingsHolder.REQUEST_MAPPINGS)
                .resources(resources)
                .routeIds(routeIds)
                .routePaths(routePaths)
                .build();
    }

    private void doAutoScan() throws Exception {
        // 给rest设置encoding为utf-8
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.getMessageConverters().stream()
                .filter(httpMessageConverter -> httpMessageConverter instanceof StringHttpMessageConverter)
                .forEach(httpMessageConverter -> ((StringHttpMessageConverter) httpMessageConverter).setDefaultCharset(StandardCharsets.UTF_8));

        // A missing or invalid body is only logged; since nothing is thrown, the attempt counts as
        // done and the loop does not retry.
        if (RequestMappingsHolder.AUTO_SCAN_BODY == null || !RequestMappingsHolder.AUTO_SCAN_BODY.isValid()) {
            log.info("AutoscanBody无效");
        } else {
            log.info("Autoscan,调用自动扫描接口");
            // Any exception from this call propagates to the retry loop, which waits and tries
            // again.
            ResponseEntity<String> result = routeApi.batchScan(RequestMappingsHolder.AUTO_SCAN_BODY);
            log.info("Autoscan,调用自动扫描结果, result=={}", result.getResult());
        }
    }

    private void addResourceCode(Set<String> resourceCodeSet, ResourceItem resourceItem) {
        resourceCodeSet.add(resourceItem.getResourceCode());
    }
}
