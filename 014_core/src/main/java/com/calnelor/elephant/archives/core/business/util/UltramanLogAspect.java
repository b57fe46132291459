/*
 * Wraps each public method of EntityServiceWrapper to time it, record its duration in a Prometheus
 * Summary labelled by method name, and write one INFO line with the caller, arguments, result and
 * elapsed time. The around advice calls proceed and logs and rethrows exceptions. In a finally
 * block it records the metric and writes the log line, so failed calls are also measured and
 * logged, with a null result.
 */
package com.calnelor.elephant.archives.core.business.util;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Stopwatch;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.token.domain.ITokenUser;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;

import io.prometheus.client.SimpleTimer;
import io.prometheus.client.Summary;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.CodeSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class UltramanLogAspect {


	private static final Logger log = LoggerFactory.getLogger("ULTRAMAN");

	/**
	 * Injected through the constructor; it must be declared with exactly one label, because
	 * observe is reached through labels with the method name as the only label value.
	 */
	private final Summary oqsSummary;

	/**
	 * 定义拦截规则：拦截 EntityServiceWrapper 的公共方法
	 */
	@Pointcut("execution(public * com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper.*(..))")
	public void point() {
	}

	@Around("point()")
	public Object log(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
		// Two timers run side by side: SimpleTimer gives seconds for the metric, and Stopwatch
		// gives readable text for the log.
		SimpleTimer requestTimer = new SimpleTimer();
		Stopwatch stopwatch = Stopwatch.createStarted();
		String methodName = proceedingJoinPoint.getSignature().getName();
		Object returnObj = null;
		try {

			returnObj = proceedingJoinPoint.proceed();

		} catch (Exception e) {
			// Only Exception subclasses reach this log; an Error still passes through finally and
			// is recorded, but it is not logged here.
			log.error("method:{} error", methodName, e);
			throw e;
		} finally {
			oqsSummary.labels(methodName).observe(requestTimer.elapsedSeconds());
			logger(proceedingJoinPoint, returnObj, stopwatch);
		}
		return returnObj;
	}

	private void logger(ProceedingJoinPoint joinPoint, Object returnObj, Stopwatch stopwatch) {
		// Returning early skips reading the user and serialising the parameters and result when
		// INFO is off.
		if (!log.isInfoEnabled()) {
			return;
		}

		Optional<IAuthorizedUser> authorizedUser = Optional.ofNullable(UserInfoHolder.get());
		// With no current user, tenantId and userId become 0 and the name is empty; userId comes
		// from getId, not from the account id that UCenterTokenUtils uses.
		Long tenantId = authorizedUser.map(ITokenUser::getTenantId).orElse(0L);
		Long userId = authorizedUser.map(ITokenUser::getId).orElse(0L);
		String userName = authorizedUser.map(ITokenUser::getUserName).orElse("");

		log.info(
				"method:{},userName:{},userId:{},tenantId:{},params:【{}】,result:【{}】,cost:{}",
				joinPoint.getSignature().getName(),
				userName,
				userId,
				tenantId,
				JSON.toJSONString(getNameAndValue(joinPoint)),
				JsonUtils.toJsonString(returnObj),
				stopwatch.toString());
	}

	/**
	 * 获取入参
	 */
	public static Map<String, Object> getNameAndValue(ProceedingJoinPoint joinPoint) {
		Map<String, Object> param = new HashMap<>();
		Object[] paramValues = joinPoint.getArgs();
		// Names come from the method signature and are paired with arguments by position, so both
		// arrays are read with the same index.
		String[] paramNames = ((CodeSignature) joinPoint.getSignature()).getParameterNames();
		for (int i = 0; i < paramNames.length; i++) {
			Object value = paramValues[i];
			// An entity class is logged by its code instead of the whole object, which keeps the
			// JSON short.
			if (value instanceof IEntityClass) {
				param.put(paramNames[i], ((IEntityClass) value).code());
			} else {
				param.put(paramNames[i], value);
			}
		}
		return param;
	}

	public UltramanLogAspect(Summary oqsSummary) {
		this.oqsSummary = oqsSummary;
	}
}
