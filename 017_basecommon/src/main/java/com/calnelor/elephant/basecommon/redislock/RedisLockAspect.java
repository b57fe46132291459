/*
 * Runs every method marked with the RedisLock annotation inside a Redis distributed lock. The
 * around advice evaluates the annotation's lock key and value strings as expressions against the
 * target object and call arguments. It asks RedisUtils to take the lock with the annotation's
 * expiry and retry settings, then runs the method. The lock is released in finally whenever a key
 * was resolved, and exceptions are logged and rethrown.
 */
package com.calnelor.elephant.basecommon.redislock;

import com.calnelor.elephant.basecommon.annotation.RedisLock;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import java.lang.reflect.Method;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.expression.AnnotatedElementKey;
import org.springframework.expression.EvaluationContext;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class RedisLockAspect {

	private Logger logger = LoggerFactory.getLogger(RedisLockAspect.class);

	private ExpressionEvaluator<String> evaluator = new ExpressionEvaluator<>();

	@Autowired
	private RedisUtils redisUtils;
	
	
	@Pointcut("@annotation(com.calnelor.elephant.basecommon.annotation.RedisLock)")
	public void redisLockPoint(){
		
	}
	

	@Around("redisLockPoint()")
	public Object aroundMethod(JoinPoint joinPoint)  throws Throwable {
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        Method method = methodSignature.getMethod();
		Object object =null;
		String lockKey = null;
		String lockValue = null;
		try {
			 RedisLock redisLock = method.getAnnotation(RedisLock.class);
			 if(redisLock == null) {
				 throw new Exception("获取redisLock异常");
			 }
			 // 获取请求参数
	         Object[] args = joinPoint.getArgs();

	         // A null argument array returns null without invoking the intercepted method or
	         // touching Redis.
	         if(args ==  null) {
	        	 return null;
	         }
	         lockKey = getLockKey(joinPoint,redisLock.lockKey());
	         // The value is resolved the same way as the key, so both annotation attributes are
	         // expressions, not literal strings.
	         lockValue = getLockKey(joinPoint,redisLock.lockValue());
	         redisUtils.tryGetDistributedLock(lockKey,lockValue,redisLock.expireTime(),redisLock.maxRetryTimes(),redisLock.retryIntervalTimeMillis());
	         // The cast holds because around advice is always handed a ProceedingJoinPoint.
	         object = ((ProceedingJoinPoint)joinPoint).proceed();
		} catch (Exception e) {
			// 记录异常
			logger.error("redisLockPoint error", e);
			throw e;
		}finally {
			
			// If the annotation lookup or key evaluation failed, lockKey is still null and no
			// release is attempted.
			if (ValidatorUtil.isNotEmpty(lockKey)) {
				redisUtils.releaseDistributedLock(lockKey,lockValue);
			}
		}
		return object;
	}

	private String getLockKey(JoinPoint joinPoint, String key) {
		// A new context is built on every call from the target, its class, the method and the
		// current arguments.
		EvaluationContext evaluationContext = evaluator.createEvaluationContext(joinPoint.getTarget(),
				joinPoint.getTarget().getClass(),
				((MethodSignature) joinPoint
				.getSignature()).getMethod(),
				joinPoint.getArgs());
		AnnotatedElementKey methodKey = new AnnotatedElementKey(
				((MethodSignature)joinPoint.getSignature()).getMethod(),
				joinPoint.getTarget().getClass());
		return evaluator.condition(key, methodKey, evaluationContext,String.class);
	}


}
