/*
 * Chooses, among the Spring beans of a requested type, the one marked by the Dispatch annotation
 * for a tenant or for a payload condition. For a tenant, the ID is mapped to a code through the
 * xforce.tenantCode property. A bean whose annotation tenantCode matches it, ignoring case, is
 * preferred; otherwise the bean marked isDefault is used, and the choice is cached per type and
 * tenant. Condition dispatch is not cached and returns the first bean whose SpEL condition holds
 * for the payload.
 */
package com.calnelor.elephant.basecommon.dispatch;

import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;

/**
 * 业务服务分配器
 */
@Lazy
@Component
public class BeanDispatcher {

    private Logger logger = LoggerFactory.getLogger(BeanDispatcher.class);

    /**
     * Maps each bean type to a tenant-to-bean map. A null choice is stored too, and since
     * containsKey is checked first, a tenant with no bean is not looked up again.
     */
    private ConcurrentHashMap<Class, Map<Long, Object>> tenantCaches = new ConcurrentHashMap<>();

    private DispatchExpressionEvaluator evaluator = new DispatchExpressionEvaluator();

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Parsed as a SpEL map literal with Long keys. A tenant absent from it yields a null code,
     * which matches no non-empty annotation tenantCode, so that tenant falls back to the default
     * bean.
     */
    @Value("#{${xforce.tenantCode}}")
    private Map<Long, String> tenantCode;

    /**
     * 根据租户ID分配Bean 分配出错返回null
     *
     * @param tenantId
     * @return
     */
    @SuppressWarnings("unchecked")
    public <T> T dispatch(Long tenantId, Class<T> tClass) {
        // computeIfAbsent already returns the map stored for the type, so the lookup below fetches
        // the same instance.
        Map<Long, Object> serviceMap = tenantCaches.computeIfAbsent(tClass, k -> Collections.synchronizedMap(new HashMap<>()));
        if (tenantCaches.containsKey(tClass)) {
            serviceMap = tenantCaches.get(tClass);
        }
        if (serviceMap.containsKey(tenantId)) {
            return (T) serviceMap.get(tenantId);
        }
        // When several beans qualify, findFirst keeps the first in the map returned by
        // getBeansOfType.
        Map<String, T> maps = applicationContext.getBeansOfType(tClass);
        T defaultService = maps.values().stream().filter(bean -> {
            Dispatch dispatch = AnnotationUtils.findAnnotation(bean.getClass(), Dispatch.class);
            if (dispatch == null) {
                return false;
            }
            if (dispatch.isDefault()) {
                return true;
            }
            return false;
        }).findFirst().orElse(null);

        T service = maps.values().stream().filter(bean -> {
            Dispatch dispatch = AnnotationUtils.findAnnotation(bean.getClass(), Dispatch.class);
            if (dispatch == null || ValidatorUtil.isEmpty(dispatch.tenantCode())) {
                return false;
            }
            return StringUtils.equalsIgnoreCase(dispatch.tenantCode(),tenantCode.get(tenantId));
        }).findFirst().orElse(null);
        if (service == null) {
            service = defaultService;
        }
        // The result is cached even when it is null, so both found and missing beans are resolved
        // only once per tenant.
        serviceMap.put(tenantId, service);
        tenantCaches.put(tClass, serviceMap);
        if (service != null) {
            logger.debug("tenantId【{}】分配到service【{}】", tenantId, service.getClass().getName());
        } else {
            logger.error("tenantId【{}】未分配到service", tenantId);
        }
        return service;
    }

    /**
     * 根据条件分配bean
     *
     * @param tClass
     * @param <T>
     * @return
     */
    public <T> T dispatch(Object payload, Class<T> tClass) {
        // Every call queries the context and evaluates conditions again. Beans without a condition
        // are never chosen here, and the method returns null when no condition holds.
        Map<String, T> maps = applicationContext.getBeansOfType(tClass);
        return maps.values().stream().filter(bean -> {
            Dispatch dispatch = AnnotationUtils.findAnnotation(bean.getClass(), Dispatch.class);

            if (dispatch == null || ValidatorUtil.isEmpty(dispatch.condition())) {
                return false;
            }
            return evaluator.condition(dispatch.condition(), payload);
        }).findFirst().orElse(null);
    }
}
