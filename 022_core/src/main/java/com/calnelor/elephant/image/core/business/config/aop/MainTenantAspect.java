/*
 * Runs each method annotated with MainTenant inside an emptied context. The aspect copies
 * everything the context service holds into a local map and clears the service. It then runs the
 * method, and in the finally block it loads the saved map back through fromMap, so the caller's
 * context returns after the call ends normally or throws.
 */
package com.calnelor.elephant.image.core.business.config.aop;

import com.calnelor.tech.base.core.context.ContextService;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;

/**
 * 用于指定方法主租户的aop
 *
 */
@Aspect
@Component
@RequiredArgsConstructor
@Slf4j
public class MainTenantAspect {

	/**
	 * Injected by Spring. It is the shared context store that is read, cleared and restored around
	 * each annotated call.
	 */
	private final ContextService contextService;

	@Around("@annotation(com.calnelor.elephant.image.core.business.config.aop.annotation.MainTenant)")
	public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
		// The method is resolved on the runtime target class by name and parameter types.
		// getMethod finds only public methods, so a non-public annotated method makes this throw
		// before the context is touched.
		Signature sig = joinPoint.getSignature();
		Class<?> currentClass = joinPoint.getTarget().getClass();
		Method currentMethod = currentClass.getMethod(((MethodSignature) sig).getName(),
				((MethodSignature) sig).getParameterTypes());

		String methodName = currentMethod.getName();
		log.info("tenantIsolate method [{}.{}] start", currentClass.getSimpleName(), methodName);

		// The snapshot is taken before proceed, so it holds the caller's context and not whatever
		// the annotated method writes.
		Map<String, Object> contextAll = new HashMap<>();
		try {
			if(null != contextService){
				contextAll.putAll(contextService.getAll());
				log.info("MainTenantAspect method [{}.{}] clear before context [{}]", currentClass.getSimpleName(), methodName, contextAll);
				// Clearing happens only after the copy, so nothing is lost when the method runs
				// with an empty context.
				contextService.clear();
				log.info("MainTenantAspect method [{}.{}] clear after context [{}]", currentClass.getSimpleName(), methodName, contextService.getAll());
			}
			return joinPoint.proceed();
		} catch (Exception e) {
			log.error("MainTenantAspect method [{}.{}] exception context [{}]", currentClass.getSimpleName(), methodName, contextAll, e);
			// The exception is logged with the saved context and rethrown unchanged, so callers
			// see the original failure.
			throw e;
		} finally {
			if(null != contextAll){
				// Whatever the method left in the context is overwritten by the pre-call snapshot.
				contextService.fromMap(contextAll);
				log.error("MainTenantAspect method [{}.{}] reassign context [{}]", currentClass.getSimpleName(), methodName, contextService.getAll());
			}
		}
	}
}
