/*
 * Runs one request's interceptors around a condition search. preHandler walks the interceptors in
 * ascending getOrder; for each, it calls the preHandle hook and then that interceptor's
 * PRE-annotated methods for the current page. afterCompletion walks the interceptors in descending
 * order, running AFTER-annotated methods before each interceptor's own afterCompletion hook. The
 * result Either is passed down this chain and returned. Each instance is built per request by
 * ManagerService, so its three fields are fixed for one search.
 */
package com.calnelor.elephant.archives.handler.intercept;

import com.calnelor.elephant.archives.handler.intercept.annotation.PageInterceptor;
import com.calnelor.elephant.archives.handler.intercept.enums.ConfigPageCodeEnum;
import com.calnelor.elephant.archives.handler.intercept.enums.StrategyEnum;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 拦截器执行器
 *
 */
@AllArgsConstructor
public class InterceptorDispatcher {

    private static final Logger log = LoggerFactory.getLogger(InterceptorDispatcher.class);

    /**
     * Page whose annotated methods may run; when null, only the plain preHandle and
     * afterCompletion hooks run.
     */
    private ConfigPageCodeEnum pageCodeEnum;

    private List<HandlerInterceptor> metaInterceptors;

    /**
     * Only interceptors that declare at least one PageInterceptor method have an entry, so a
     * missing key is normal and is skipped.
     */
    private Map<HandlerInterceptor, List<Method>> methodMap;

    public void preHandler(final ConditionSearchCmd cmd) {
        // Lowest order first, so RootInterceptor (order 0) runs before interceptors that use the
        // default of 100.
        sortedMetaInterceptors(Comparator.comparing(HandlerInterceptor::getOrder)).forEach(interceptor -> {
            interceptor.preHandle(cmd);
            // PRE methods are invoked with the command as their only argument, after the
            // interceptor's own preHandle.
            Optional.ofNullable(methodMap.get(interceptor)).ifPresent(methods -> sortedMethods(methods).stream()
                    .filter(method -> StrategyEnum.PRE.equals(method.getAnnotation(PageInterceptor.class).strategy()))
                    .forEach(m -> {
                        try {
                            m.invoke(interceptor, cmd);
                        } catch (Exception e) {
                            // A failing method is logged and swallowed, so the remaining methods
                            // and interceptors still run.
                            log.error("preHandler error ", e);
                        }
                    }));
        });
    }

    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> afterCompletion(final ConditionSearchCmd cmd, Either<String, Tuple2<Integer, List<Map<String, Object>>>> either) {
        // Holder for the current result, because the lambdas below cannot reassign a local
        // variable.
        AtomicReference<Either<String, Tuple2<Integer, List<Map<String, Object>>>>> result = new AtomicReference<>(either);

        // Reversed order unwinds the pre phase, so RootInterceptor's hooks run last here.
        sortedMetaInterceptors(Comparator.comparing(HandlerInterceptor::getOrder).reversed()).forEach(interceptor -> {
            Optional.ofNullable(methodMap.get(interceptor)).ifPresent(methods -> sortedMethods(methods).stream()
                    .filter(method -> StrategyEnum.AFTER.equals(method.getAnnotation(PageInterceptor.class).strategy()))
                    .forEach(m -> {
                        try {
                            // AFTER methods must accept the command and the result Either, in that
                            // order. One that returns an Either replaces the result.
                            Object answer = m.invoke(interceptor, cmd, result.get());
                            if (answer instanceof Either) {
                                result.set((Either<String, Tuple2<Integer, List<Map<String, Object>>>>) answer);
                            }
                        } catch (Exception e) {
                            log.error("afterHandler error ", e);
                        }
                    }));

            // Runs after this interceptor's AFTER methods, so it sees any result they replaced.
            interceptor.afterCompletion(cmd, result.get());
        });
        return result.get();
    }

    private List<HandlerInterceptor> sortedMetaInterceptors(Comparator<? super HandlerInterceptor> comparator) {
        return metaInterceptors.stream().sorted(comparator).collect(Collectors.toList());
    }

    private List<Method> sortedMethods(List<Method> methods) {
        // No page resolved means no annotated method matches, so an empty list is returned.
        if(null == pageCodeEnum) {
            return Collections.emptyList();
        }
        return methods.stream()
                .filter(method -> pageCodeEnum.equals(method.getAnnotation(PageInterceptor.class).pageCode()))
                .sorted(Comparator.comparing(method -> method.getAnnotation(PageInterceptor.class).order()))
                .collect(Collectors.toList());
    }


}
