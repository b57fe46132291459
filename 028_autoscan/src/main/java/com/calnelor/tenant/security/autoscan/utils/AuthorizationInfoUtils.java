/*
 * Builds the access map by walking every handler registered with Spring MVC's
 * RequestMappingHandlerMapping bean. Each pair of URL pattern and HTTP method becomes one
 * AuthorizationUri key, whose value is read from the handler's ApiOperation and
 * AuthorizedDefinition annotations. When an allowed set of resource codes is given, a handler code
 * outside that set stops the whole scan with a RuntimeException. toAaMap turns a string-keyed map
 * into the same key form by parsing each key.
 */
package com.calnelor.tenant.security.autoscan.utils;

import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;
import com.calnelor.tenant.security.autoscan.model.AuthorizationInfo;
import com.calnelor.tenant.security.autoscan.model.AuthorizationUri;

import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

public class AuthorizationInfoUtils {
    private static final Logger logger = LoggerFactory.getLogger(AuthorizationInfoUtils.class);

    public static Map<AuthorizationUri, AuthorizationInfo> getAuthorizationUriAuthorizationInfoMap(ApplicationContext applicationContext, Set<String> resourceCodeSet) {
        // The bean is looked up by the name "requestMappingHandlerMapping" and by type, so getBean
        // throws if no bean of that type is registered under that name.
        RequestMappingHandlerMapping requestMappingHandlerMapping = applicationContext.getBean(
                StringUtils.uncapitalize(RequestMappingHandlerMapping.class.getSimpleName()),
                RequestMappingHandlerMapping.class);
        Map<AuthorizationUri, AuthorizationInfo> mappings = new HashMap<>();

        Map<RequestMappingInfo, HandlerMethod> handlerMethods = requestMappingHandlerMapping.getHandlerMethods();
        for (Map.Entry<RequestMappingInfo, HandlerMethod> requestMappingInfoHandlerMethodEntry : handlerMethods.entrySet()) {
            RequestMappingInfo requestMappingInfo = requestMappingInfoHandlerMethodEntry.getKey();
            HandlerMethod handlerMethod = requestMappingInfoHandlerMethodEntry.getValue();

            String requestName = null;
            // 优先使用ApiOperation的描述作为请求name，否则使用映射name
            if (handlerMethod.hasMethodAnnotation(ApiOperation.class)) {
                ApiOperation apiOperation = handlerMethod.getMethodAnnotation(ApiOperation.class);
                if (apiOperation != null) {
                    requestName = apiOperation.value();
                }
            }
            // A null here means there was no ApiOperation; the mapping name used instead can
            // itself be null.
            if (requestName == null) {
                requestName = requestMappingInfo.getName();
            }
            // Yields a label such as "OrderController.list", made of the simple name of the bean
            // type and the Java method name.
            String methodName = handlerMethod.getBeanType().getSimpleName() + "." + handlerMethod.getMethod().getName();

            // A handler with no patterns condition, or one with an empty pattern set, adds no
            // entries at all.
            Set<String> patterns = requestMappingInfo.getPatternsCondition() == null ? null
                    : requestMappingInfo.getPatternsCondition().getPatterns();
            if (patterns == null || patterns.isEmpty()){
                continue;
            }

            for (String pattern : patterns) {
                // request method
                Set<RequestMethod> declaredMethods = requestMappingInfo.getMethodsCondition().getMethods();

                // If no HTTP method is declared, Spring matches any method, so the pattern produces
                // an entry for every method.
                boolean anyMethod = declaredMethods.isEmpty();
                Set<RequestMethod> methods = anyMethod ? EnumSet.allOf(RequestMethod.class) : declaredMethods;
                for (RequestMethod method : methods) {
                    // These are the defaults when there is no AuthorizedDefinition: both checks
                    // are enforced, there is no timeout and there are no resource codes.
                    boolean skipAuthentication = false;
                    boolean skipAuthorization = false;
                    Integer timeout = null;
                    String[] resourceCodes = null;

                    boolean hasAnyAuthorizedDefinition = false;
                    if (handlerMethod.hasMethodAnnotation(AuthorizedDefinition.class)) {
                        AuthorizedDefinition authorizedDefinition = handlerMethod.getMethodAnnotation(AuthorizedDefinition.class);
                        if (authorizedDefinition != null) {
                            // The annotation states whether a check applies, so each value is
                            // inverted: authentication=false gives skipAuthentication=true.
                            skipAuthentication = !authorizedDefinition.authentication();
                            skipAuthorization = !authorizedDefinition.authorization();
                            // A timeout of zero or less counts as unset, e.g. 0 becomes null while
                            // 30 stays 30.
                            timeout = authorizedDefinition.timeout() > 0 ? authorizedDefinition.timeout() : null;
                            resourceCodes = authorizedDefinition.resources();

                            // An annotation that keeps every default counts as absent here, but
                            // the flag only controls the log line below.
                            hasAnyAuthorizedDefinition = skipAuthentication || skipAuthorization || timeout != null || (resourceCodes != null && resourceCodes.length > 0);
                        }
                    }
                    // This only logs a message. The pair still gets a map entry below, with the
                    // default values set above.
                    if (!hasAnyAuthorizedDefinition) {
                        logger.info("request uri pattern: {}, method: {} has none AuthorizedDefinition, it will be skipped.", pattern, method.name());
                    }

                    String path = pattern;

                    // The key uses the raw pattern and the enum constant name, e.g.
                    // ("/orders/{id}", "GET").
                    AuthorizationUri authorizationUri = new AuthorizationUri(path, method.name());

                    // 配置完整性校验
                    if (!CollectionUtils.isEmpty(resourceCodeSet)
                            && resourceCodes != null && resourceCodes.length > 0) {
                        boolean notExpect = Arrays.stream(resourceCodes).anyMatch(resourceCode -> !resourceCodeSet.contains(resourceCode));
                        if (notExpect) {
                            logger.warn("yml文件不全, Java代码【resourceCodes=={}】", String.join(",", resourceCodes));
                            throw new RuntimeException("资源码配置有误，yml文件不全");
                        }
                    }
                    // If the handler has no annotation, resourceCodes is still null here, so the
                    // stored resources set is null.
                    AuthorizationInfo authorizationInfo = new AuthorizationInfo(requestName, methodName, skipAuthentication, skipAuthorization, timeout, resourceCodes);

                    // When two handlers share a path and method, the one iterated later replaces
                    // the earlier, except that a handler without a declared method never replaces
                    // an existing entry. The map order is not defined.
                    if (anyMethod) {
                        mappings.putIfAbsent(authorizationUri, authorizationInfo);
                    } else {
                        mappings.put(authorizationUri, authorizationInfo);
                    }
                }
            }
        }

        return mappings;
    }

    /**
     * If two string keys parse to equal AuthorizationUri keys, the merge function keeps the value
     * met later in iteration. Collectors.toMap throws a NullPointerException on a null value, and
     * the result map is sized to the input.
     */
    public static Map<AuthorizationUri, AuthorizationInfo> toAaMap(Map<String, AuthorizationInfo> authorizationInfoMap) {
        Map<AuthorizationUri, AuthorizationInfo> aaMap = authorizationInfoMap.entrySet().stream().collect(Collectors.toMap(
                entry -> AuthorizationUri.parse(entry.getKey()),
                Map.Entry::getValue,
                (a, b) -> b,
                () -> new HashMap<>(authorizationInfoMap.size())));

        return aaMap;
    }
}
