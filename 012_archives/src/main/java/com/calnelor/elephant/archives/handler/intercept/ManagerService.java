/*
 * Builds an InterceptorDispatcher for one search request. The business object id is looked up in
 * the metadata repository to get its code, which is mapped to an EntityEnum. Interceptor beans
 * whose class carries a MetaCodeInterceptor for that entity are selected from the Spring context,
 * and RootInterceptor is appended to them. Their PageInterceptor methods are then grouped per
 * instance, and both go with the resolved page code into a new dispatcher.
 */
package com.calnelor.elephant.archives.handler.intercept;

import com.google.api.client.util.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.business.util.SpringContextUtils;
import com.calnelor.elephant.archives.handler.intercept.annotation.MetaCodeInterceptor;
import com.calnelor.elephant.archives.handler.intercept.annotation.PageInterceptor;
import com.calnelor.elephant.archives.handler.intercept.enums.ConfigPageCodeEnum;
import com.calnelor.ultraman.oqsengine.sdk.store.repository.MetadataRepository;
import com.calnelor.ultraman.oqsengine.sdk.store.repository.SimpleBoItem;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class ManagerService {

    private static final Logger log = LoggerFactory.getLogger(ManagerService.class);

    private final MetadataRepository metadataRepository;

    private final RootInterceptor rootInterceptor;


    /**
     * Returns a fresh dispatcher on each call, so no interceptor list or method map is shared
     * between requests.
     */
    public InterceptorDispatcher select(final String boId, final String pageCode) {
        ConfigPageCodeEnum pageCodeEnum = EnumUtil.fromValue(ConfigPageCodeEnum.class, pageCode);
        List<HandlerInterceptor> metaInterceptors = listMetaInterceptors(EnumUtil.fromValue(EntityEnum.class, getCode(boId)));
        return new InterceptorDispatcher(pageCodeEnum, metaInterceptors, groupMethodMap(metaInterceptors));
    }

    private String getCode(final String boId) {
        SimpleBoItem boItem = metadataRepository.findOneById(boId);
        // An unknown id yields a null code rather than an exception.
        return Optional.ofNullable(boItem).map(SimpleBoItem::getCode).orElse(null);
    }

    private List<HandlerInterceptor> listMetaInterceptors(EntityEnum entityEnum) {
        List<HandlerInterceptor> interceptors = Lists.newArrayList();
        Map<String, HandlerInterceptor> beansOfType = SpringContextUtils.getBeansOfType(HandlerInterceptor.class);
        beansOfType.forEach((k, interceptor) -> {
            // Beans without a MetaCodeInterceptor annotation, such as RootInterceptor, are skipped
            // by this check.
            MetaCodeInterceptor metaCodeInterceptor = interceptor.getClass().getAnnotation(MetaCodeInterceptor.class);
            if(null != metaCodeInterceptor && entityEnum.equals(metaCodeInterceptor.entity())) {
                interceptors.add(interceptor);
            }
        });
        // Added after the loop, so every dispatcher contains RootInterceptor regardless of entity.
        interceptors.add(rootInterceptor);
        return interceptors;
    }

    private Map<HandlerInterceptor, List<Method>> groupMethodMap(List<HandlerInterceptor> metaInterceptors) {
        Map<HandlerInterceptor, List<Method>> methodMap = Maps.newHashMap();
        metaInterceptors.forEach(interceptor -> {
            // getDeclaredMethods covers only methods declared on the bean's own class, not
            // inherited ones.
            List<Method> methods = Stream.of(interceptor.getClass().getDeclaredMethods()).filter(m -> m.isAnnotationPresent(PageInterceptor.class)).collect(Collectors.toList());
            // Interceptors with no annotated methods get no map entry; the dispatcher treats that
            // as nothing to invoke.
            if(CollectionUtils.isNotEmpty(methods)){
                methodMap.put(interceptor, methods);
            }
        });
        return methodMap;
    }


}
