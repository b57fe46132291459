/*
 * Evaluates a Dispatch condition as SpEL with the given object as root, so the condition refers to
 * that object's properties directly. Parsed expressions are cached through
 * CachedExpressionEvaluator in conditionCache, keyed on the object's class and the expression
 * text, so repeated checks reuse one parse. Evaluation errors are logged and count as no match.
 */
package com.calnelor.elephant.basecommon.dispatch;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.expression.AnnotatedElementKey;
import org.springframework.context.expression.CachedExpressionEvaluator;
import org.springframework.expression.EvaluationException;
import org.springframework.expression.Expression;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public class DispatchExpressionEvaluator extends CachedExpressionEvaluator {

    private final Map<ExpressionKey, Expression> conditionCache = new ConcurrentHashMap<>(64);

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * 规则匹配
     *
     * @param conditionExpression
     * @param service
     * @return
     */
    public boolean condition(String conditionExpression, Object service) {
        StandardEvaluationContext evaluationContext = new StandardEvaluationContext(service);
        // The payload's class serves as both element and target of the key, so one expression text
        // is cached once per payload class.
        AnnotatedElementKey classKey = new AnnotatedElementKey(service.getClass(), service.getClass());
        try {
            // Boolean.TRUE.equals turns a null result into false. Parse errors are ParseException,
            // not EvaluationException, so they are not caught here and propagate.
            return Boolean.TRUE.equals(getExpression(this.conditionCache, classKey, conditionExpression).getValue
                    (evaluationContext, Boolean.class));
        } catch (EvaluationException e) {
            logger.warn("规则匹配异常：【{}】", e.getMessage());
        }
        return false;
    }
}
