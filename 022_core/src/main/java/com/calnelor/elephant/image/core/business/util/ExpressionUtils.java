/*
 * Evaluates Spring Expression Language strings against a caller-supplied evaluation context and
 * converts the result to the requested type. The strict overload logs any failure and rethrows it
 * as ElephantException, while the lenient overload wraps it and returns a fallback instead.
 */
package com.calnelor.elephant.image.core.business.util;

import com.alibaba.fastjson.JSON;
import com.calnelor.elephant.basecommon.exception.ElephantException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;

/**
 * 表达式工具类
 *
 */
public class ExpressionUtils {

    private static final Logger log = LoggerFactory.getLogger(ExpressionUtils.class);

    public static <T> T expression(String expression, EvaluationContext context, Class<T> resultClass) {
        // A new parser is made on each call, and both parsing and evaluation errors land in the
        // catch below.
        ExpressionParser parser = new SpelExpressionParser();
        try {
            return parser.parseExpression(expression).getValue(context, resultClass);
        } catch (Exception e) {
            String errInfo = String.format("表达式异常.expression:%s,context:%s,resultClass:%s", expression, JSON.toJSONString(context), resultClass.getSimpleName());
            log.error(errInfo, e);
            throw new ElephantException(e);
        }
    }

    /**
     * 表达试计算，出现异常时返回默认值
     *
     * @Param expression
     * @Param context
     * @Param resultClass
     * @Param defaultValue
     * @return T
     */
    public static <T> T expression(String expression, EvaluationContext context, Class<T> resultClass, T defaultValue) {
        try {
            // Because this delegates, a failure is still logged at error level before the default
            // is returned.
            return expression(expression, context, resultClass);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
