/*
 * Guards every method annotated with RedisLockMD5 with up to two Redis distributed locks before
 * letting it run. The first lock is keyed by an MD5 of the first argument's JSON, with the
 * annotation's excludeKeys left out, and the second by the annotation's lockKey expression
 * evaluated against the call. If either lock is refused, a failed CommonResponse carrying
 * errorMessage is returned and the method is not invoked. Otherwise the method proceeds, and the
 * finally block releases whichever locks this call took.
 */
package com.calnelor.elephant.basecommon.redislock;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.RedisLockMD5;
import com.calnelor.elephant.basecommon.help.Md5Utils;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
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
public class RedisLockMD5Aspect {

    private Logger logger = LoggerFactory.getLogger(RedisLockMD5Aspect.class);

    /**
     * Used only by getLockKey to evaluate the annotation's lockKey expression against the
     * intercepted call.
     */
    private ExpressionEvaluator<String> evaluator = new ExpressionEvaluator<>();

    @Autowired
    private RedisUtils redisUtils;

    /**
     * 所有标注了RedisLockMD5注解的方法
     */
    @Pointcut("@annotation(com.calnelor.elephant.basecommon.annotation.RedisLockMD5)")
    public void redisLockMD5Point(){
    }
    /**
     * Every proceed result is cast to CommonResponse, so advised methods must return that type.
     */
    @Around("redisLockMD5Point()")
    public CommonResponse aroundMethod(JoinPoint joinPoint)throws Throwable{
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        Method method = methodSignature.getMethod(); //获取被拦截的方法
        CommonResponse object = null;
        String lockKey = null;
        // These flags record which locks this call holds, so the finally block releases only
        // those.
        boolean isLockedMD5 = false;
        boolean isLocked = false;
        String md5 = "";
        try {
            RedisLockMD5 redisLock = method.getAnnotation(RedisLockMD5.class); //获取被拦截方法上的注解
            if (redisLock == null) {
                logger.debug("获取redisLock异常");
                return (CommonResponse) ((ProceedingJoinPoint) joinPoint).proceed();
            }
            // With no arguments there is nothing to hash, so the method runs without any lock.
            if(joinPoint.getArgs() == null || joinPoint.getArgs().length == 0) {
                logger.debug("args为空");
                return (CommonResponse) ((ProceedingJoinPoint) joinPoint).proceed();
            }
            Object joinPointArg = joinPoint.getArgs()[0];
            String argJson = JSONObject.toJSONString(joinPointArg);
            // Calls whose first arguments serialize to the same JSON, apart from excluded keys,
            // get the same key, so a repeat within expireTime is rejected.
            md5 = Md5Utils.dedupParamMD5(argJson,redisLock.excludeKeys());
            if(ValidatorUtil.isNotEmpty(md5)) {
                try {
                    // The key doubles as the lock value, and the release below passes the same
                    // pair.
                    isLockedMD5 = redisUtils.tryGetDistributedLockException(md5,md5, redisLock.expireTime());//获取锁
                    logger.debug("lockMD5============" + isLockedMD5 + "==========md5KEY:" + md5);
                } catch (Exception e) {
                    // A Redis error counts as acquired, so the call still proceeds instead of
                    // failing.
                    isLockedMD5 = true;
                    logger.error("redisLockPoint error", e);
                }
                if (!isLockedMD5) {
                    return CommonResponse.failed(redisLock.errorMessage());
                }
            }
            // The second lock is taken only when lockKey is non-empty, and it is independent of
            // the MD5 lock.
            if(ValidatorUtil.isNotEmpty(redisLock.lockKey())){
                lockKey = getLockKey(joinPoint,redisLock.lockKey());
                try {
                    isLocked = redisUtils.tryGetDistributedLockException(lockKey,lockKey, redisLock.expireTime());//获取锁
                } catch (Exception e) {
                    isLocked = true;
                    logger.error("redisLockPoint error", e);
                }
                if (!isLocked) {
                    return CommonResponse.failed(redisLock.errorMessage());
                }
            }
            // Reached only when every lock that was required has been acquired.
            object = (CommonResponse) ((ProceedingJoinPoint) joinPoint).proceed();
        } finally {
            // Runs on early returns and on exceptions from the method alike, releasing the key
            // lock first and then the MD5 lock.
            try {
                if (isLocked) {
                    redisUtils.releaseDistributedLock(lockKey,lockKey);
                }
                if(isLockedMD5&& ValidatorUtil.isNotEmpty(md5)){
                    redisUtils.releaseDistributedLock(md5,md5);
                }
            } catch (Exception e) {
                // Release failures are logged and swallowed, so they never replace the method's
                // result or its exception.
                logger.error("释放锁失败");
            }
        }
        return object;
    }

    /**
     * Builds an evaluation context from the target, its class, the method and its arguments, then
     * evaluates the expression, keyed by method and target class, to a String.
     */
    private String getLockKey(JoinPoint joinPoint,String key) {
        EvaluationContext evaluationContext = evaluator.createEvaluationContext(joinPoint.getTarget(),
                joinPoint.getTarget().getClass(), ((MethodSignature) joinPoint.getSignature()).getMethod(),
                joinPoint.getArgs());
        AnnotatedElementKey methodKey = new AnnotatedElementKey(((MethodSignature) joinPoint.getSignature()).getMethod(),
                joinPoint.getTarget().getClass());
        return evaluator.condition(key, methodKey, evaluationContext, String.class);
    }

}
