/*
 * Turns the Spring MVC handler registry into a table of security settings keyed by URI pattern and
 * HTTP method, and converts string-keyed tables into the same form. The main method looks up the
 * handler mapping bean and, for each handler, takes a display name, reads its path patterns
 * through reflection, expands an unrestricted method set to every RequestMethod, copies the
 * AuthorizedDefinition values, checks the declared resource codes against the supplied set and
 * stores one AuthorizationInfo per pattern and method pair. toAaMap parses string keys into
 * AuthorizationUri keys.
 */
package com.calnelor.tenant.security.autoscan.utils;

import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;
import com.calnelor.tenant.security.autoscan.model.AuthorizationInfo;
import com.calnelor.tenant.security.autoscan.model.AuthorizationUri;

import io.swagger.annotations.ApiOperation;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.condition.PathPatternsRequestCondition;
import org.springframework.web.servlet.mvc.condition.PatternsRequestCondition;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

public class AuthorizationInfoUtils {
    private static final Logger log = LoggerFactory.getLogger(AuthorizationInfoUtils.class);

    /**
     * Needs a context that holds the handler mapping bean; a null or empty resourceCodeSet turns
     * the resource code check off. It throws RuntimeException at the first handler with an unknown
     * code, so no partial table is returned.
     */
    public static Map<AuthorizationUri, AuthorizationInfo> getAuthorizationUriAuthorizationInfoMap(
            ApplicationContext applicationContext, Set<String> resourceCodeSet) {
        // The bean name is the uncapitalized simple class name, requestMappingHandlerMapping;
        // getBean throws if no bean with that name and type exists.
        RequestMappingHandlerMapping requestMappingHandlerMapping = applicationContext.getBean(StringUtils.uncapitalize(RequestMappingHandlerMapping.class.getSimpleName()), RequestMappingHandlerMapping.class);
        Map<AuthorizationUri, AuthorizationInfo> mappings = new HashMap<>();
        Map<RequestMappingInfo, HandlerMethod> handlerMethods = requestMappingHandlerMapping.getHandlerMethods();

        for (Map.Entry<RequestMappingInfo, HandlerMethod> requestMappingInfoHandlerMethodEntry : handlerMethods.entrySet()) {
            RequestMappingInfo requestMappingInfo = requestMappingInfoHandlerMethodEntry.getKey();
            HandlerMethod handlerMethod = requestMappingInfoHandlerMethodEntry.getValue();
            // Name precedence: the ApiOperation value first, then the mapping name. An empty
            // ApiOperation value is not null, so it blocks the fallback, and appendName later
            // ignores it, leaving the name null.
            String requestName = null;
            if (handlerMethod.hasMethodAnnotation(ApiOperation.class)) {
                ApiOperation apiOperation = handlerMethod.getMethodAnnotation(ApiOperation.class);
                if (apiOperation != null) {
                    requestName = apiOperation.value();
                }
            }
            if (requestName == null) {
                requestName = requestMappingInfo.getName();
            }
            // Example: method list in class OrderController gives OrderController.list.
            String methodName = handlerMethod.getBeanType().getSimpleName() + "." + handlerMethod.getMethod().getName();

            // 按 Spring 版本不同, 通过反射读取路径匹配条件
            Method getActivePatternsCondition = BeanUtils.findDeclaredMethod(RequestMappingInfo.class, "getActivePatternsCondition");
            // findDeclaredMethod returns null when RequestMappingInfo lacks the method, so the two
            // lookups show which pattern accessor exists; a handler is skipped when neither does.
            Method getPatternsCondition = BeanUtils.findDeclaredMethod(RequestMappingInfo.class, "getPatternsCondition");
            if (getActivePatternsCondition == null && getPatternsCondition == null) {
                continue;
            } else {
                Set<String> patterns = null;
                // The active condition is tried first and may be either condition type. An
                // exception from the invoke or the cast is logged at info level and drops only
                // this handler.
                if (getActivePatternsCondition != null) {
                    try {
                        Object getActivePatternsConditionValue = getActivePatternsCondition.invoke(requestMappingInfo);
                        if (getActivePatternsConditionValue instanceof PathPatternsRequestCondition) {
                            PathPatternsRequestCondition requestCondition = (PathPatternsRequestCondition) getActivePatternsConditionValue;
                            patterns = requestCondition.getPatternValues();
                        } else {
                            PatternsRequestCondition requestCondition = (PatternsRequestCondition) getActivePatternsConditionValue;
                            patterns = requestCondition.getPatterns();
                        }
                    } catch (Exception e) {
                        log.info(e.getMessage(), e);
                        continue;
                    }
                }

                // The second accessor is tried only when the first one yielded no patterns.
                if ((patterns == null || patterns.isEmpty()) && getPatternsCondition != null) {
                    try {
                        Object getPatternsConditionValue = getPatternsCondition.invoke(requestMappingInfo);
                        if (getPatternsConditionValue instanceof PatternsRequestCondition) {
                            PatternsRequestCondition requestCondition = (PatternsRequestCondition) getPatternsConditionValue;
                            patterns = requestCondition.getPatterns();
                        } else {
                            PathPatternsRequestCondition requestCondition = (PathPatternsRequestCondition) getPatternsConditionValue;
                            patterns = requestCondition.getPatternValues();
                        }
                    } catch (Exception e) {
                        log.info(e.getMessage(), e);
                        continue;
                    }
                }

                // A handler without patterns adds nothing to the table.
                if (patterns.isEmpty()) {
                    log.info("patterns.isEmpty, continue");
                    continue;
                }

                for (String pattern : patterns) {
                    Set<RequestMethod> declaredMethods = requestMappingInfo.getMethodsCondition().getMethods();
                    // A mapping with no method restriction matches any method, so it produces an
                    // entry for every method.
                    boolean anyMethod = declaredMethods.isEmpty();
                    Set<RequestMethod> methods = anyMethod ? EnumSet.allOf(RequestMethod.class) : declaredMethods;
                    // Settings are recomputed for each pattern and method pair, so each pair gets
                    // its own AuthorizationInfo instance.
                    for (RequestMethod method : methods) {
                        // Defaults used when the handler has no AuthorizedDefinition:
                        // authentication and authorization are checked, the trail is skipped,
                        // there is no timeout and there are no resource codes.
                        boolean skipAuthentication = false;
                        boolean skipAuthorization = false;
                        boolean skipTrail = true;
                        boolean allowClientId = false;
                        Integer timeout = null;
                        String[] resourceCodes = null;
                        boolean hasAnyAuthorizedDefinition = false;

                        if (handlerMethod.hasMethodAnnotation(AuthorizedDefinition.class)) {
                            AuthorizedDefinition authorizedDefinition = handlerMethod.getMethodAnnotation(AuthorizedDefinition.class);
                            if (authorizedDefinition != null) {
                                // The annotation states what to perform and the model stores what
                                // to skip, so each flag is inverted. A timeout of 0 or less
                                // becomes null, e.g. 0 gives null and 30 gives 30.
                                skipAuthentication = !authorizedDefinition.authentication();
                                skipAuthorization = !authorizedDefinition.authorization();
                                skipTrail = !authorizedDefinition.actionTrail();
                                allowClientId = authorizedDefinition.allowClientId();
                                timeout = authorizedDefinition.timeout() > 0 ? authorizedDefinition.timeout() : null;
                                resourceCodes = authorizedDefinition.resources();
                                log.info("skipAuthentication = {}, skipAuthorization = {}, skipTrail = {}, allowClientId = {}, timeout = {}, resourceCodes = {}", skipAuthentication, skipAuthorization, skipTrail, allowClientId, timeout, resourceCodes);

                                // True when any value differs from the defaults used without the
                                // annotation. Because && binds tighter than ||, the last term
                                // needs a non-null, non-empty resources array.
                                hasAnyAuthorizedDefinition = !(skipTrail) || skipAuthentication || skipAuthorization || allowClientId
                                        || timeout != null || resourceCodes != null && resourceCodes.length > 0;
                            }
                        }
                        // This only logs; the entry below is still built and stored with the
                        // default values.
                        if (!hasAnyAuthorizedDefinition) {
                            log.info("request uri pattern: {}, method: {} has none AuthorizedDefinition, it will be skipped.", pattern, method.name());
                        }
                        // The key pairs the pattern with the method name, e.g. /orders and GET.
                        // The check that follows runs only when resourceCodeSet is non-empty and
                        // the handler declares codes.
                        AuthorizationUri authorizationUri = new AuthorizationUri(pattern, method.name());
                        //检查资源码是否都配置在 resourcecode.properties 文件中
                        if (!CollectionUtils.isEmpty(resourceCodeSet) && resourceCodes != null && resourceCodes.length > 0) {
                            //配置在Java代码中的资源码有（resourceCodes）不包含在 resourcecode.properties 文件里，
                            boolean notExpect = Arrays.stream(resourceCodes).anyMatch(resourceCode -> !resourceCodeSet.contains(resourceCode));
                            // One code missing from the set aborts the whole scan, e.g. codes {A,
                            // B} checked against the set {A} throw.
                            if (notExpect) {
                                log.warn("resourcecode.properties 文件不全, Java代码【resourceCodes=={}】", String.join(",", resourceCodes));
                                throw new RuntimeException("资源码配置有误, resourcecode.properties 文件不全");
                            }
                        }

                        // A null resourceCodes leaves resources null, and a null or empty
                        // requestName leaves name null. The flags are boxed primitives, so none of
                        // them is null.
                        AuthorizationInfo authorizationInfo = AuthorizationInfo.builder()
                                .appendMethodName(methodName)
                                .appendName(requestName)
                                .appendResources(resourceCodes)
                                .appendTimeout(timeout)
                                .appendSkipAuthorization(skipAuthorization)
                                .appendSkipAuthentication(skipAuthentication)
                                .appendSkipTrail(skipTrail)
                                .appendAllowClientId(allowClientId);
                        // Duplicate pattern and method pairs overwrite each other, so the last
                        // handler seen wins, except that a handler without a declared method never
                        // replaces an existing entry.
                        if (anyMethod) {
                            mappings.putIfAbsent(authorizationUri, authorizationInfo);
                        } else {
                            mappings.put(authorizationUri, authorizationInfo);
                        }
                    }
                }
            }
        }
        // Empty when no handler produced a pattern.
        return mappings;
    }

    /**
     * Each key is parsed with AuthorizationUri.parse. When two strings parse to equal keys, the
     * value met later in the source map's iteration wins. A null value makes the collection throw
     * NullPointerException, because Collectors.toMap does not accept null values.
     */
    public static Map<AuthorizationUri, AuthorizationInfo> toAaMap(Map<String, AuthorizationInfo> authorizationInfoMap) {
        return authorizationInfoMap.entrySet().stream().collect(Collectors.toMap(entry -> AuthorizationUri.parse(entry.getKey()),
                entry -> entry.getValue(), (a, b) -> b, () -> new HashMap<>(authorizationInfoMap.size())));
    }
}
