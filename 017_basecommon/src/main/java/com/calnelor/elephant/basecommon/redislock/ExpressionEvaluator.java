/*
 * Evaluates lock-key SpEL expressions per annotated method: createEvaluationContext binds one
 * call's target and arguments, and condition reuses the parsed expression cached for that method
 * and expression text.
 */
package com.calnelor.elephant.basecommon.redislock;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.aop.support.AopUtils;
import org.springframework.context.expression.AnnotatedElementKey;
import org.springframework.context.expression.CachedExpressionEvaluator;
import org.springframework.context.expression.MethodBasedEvaluationContext;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.Expression;

/**
 * 锁key的SpEL求值：方法参数按名称（#参数名）或位置（#p0、#a0）引用，根对象为目标对象
 */
public class ExpressionEvaluator<T> extends CachedExpressionEvaluator {

    private final Map<ExpressionKey, Expression> conditionCache = new ConcurrentHashMap<>(64);

    public EvaluationContext createEvaluationContext(Object target, Class<?> targetClass, Method method, Object[] args) {
        // Resolves an interface or proxied method to the target class's own method, so parameter
        // names are read from the implementation.
        Method targetMethod = AopUtils.getMostSpecificMethod(method, targetClass);
        return new MethodBasedEvaluationContext(target, targetMethod, args, getParameterNameDiscoverer());
    }

    public T condition(String conditionExpression, AnnotatedElementKey elementKey, EvaluationContext evalContext, Class<T> clazz) {
        // Each expression is parsed once per element key and expression text, then converted to
        // clazz on every call.
        return getExpression(this.conditionCache, elementKey, conditionExpression).getValue(evalContext, clazz);
    }
}
