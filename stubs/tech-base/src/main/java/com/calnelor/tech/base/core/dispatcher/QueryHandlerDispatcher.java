// Stand-in for the dispatch library com.calnelor.tech (not served).
package com.calnelor.tech.base.core.dispatcher;

import com.calnelor.tech.base.core.dispatcher.anno.QueryHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.expression.MapAccessor;
import org.springframework.core.MethodIntrospector;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * Finds the beans' @QueryHandler methods once all singletons exist, and hands a command to the
 * first of them whose argument type takes the command and whose condition holds for the message
 * (the command with its metadata, see QueryMessage). A condition that cannot be evaluated for a
 * message (say a null it calls a method on) does not hold.
 */
public class QueryHandlerDispatcher implements SmartInitializingSingleton {

    private final ConfigurableListableBeanFactory beanFactory;
    private final List<Target> targets = new ArrayList<>();
    private final SpelExpressionParser parser = new SpelExpressionParser();

    public QueryHandlerDispatcher(ConfigurableListableBeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    @Override
    public void afterSingletonsInstantiated() {
        for (String name : beanFactory.getBeanNamesForType(Object.class, false, false)) {
            Class<?> type = beanFactory.getType(name);
            if (type == null) {
                continue;
            }
            Map<Method, QueryHandler> methods = MethodIntrospector.selectMethods(ClassUtils.getUserClass(type),
                    (MethodIntrospector.MetadataLookup<QueryHandler>) m -> m.getParameterCount() == 1
                            ? AnnotatedElementUtils.findMergedAnnotation(m, QueryHandler.class) : null);
            if (methods.isEmpty()) {
                continue;
            }
            Object bean = beanFactory.getBean(name);
            methods.forEach((m, anno) -> targets.add(new Target(bean, AopUtils.selectInvocableMethod(m, bean.getClass()),
                    m.getParameterTypes()[0], StringUtils.hasText(anno.condition()) ? parser.parseExpression(anno.condition()) : null)));
        }
    }

    /** Whether a handler takes this command with this metadata. */
    public boolean handles(Object payload, Map<String, ?> metaData) {
        return find(payload, metaData).isPresent();
    }

    /**
     * Calls the handler that takes this command with this metadata and returns what it returned;
     * empty when no handler takes it.
     */
    public Optional<Object> dispatch(Object payload, Map<String, ?> metaData) {
        Optional<Target> found = find(payload, metaData);
        if (!found.isPresent()) {
            return Optional.empty();
        }
        try {
            return Optional.ofNullable(found.get().method.invoke(found.get().bean, payload));
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private Optional<Target> find(Object payload, Map<String, ?> metaData) {
        QueryMessage msg = new QueryMessage(metaData);
        return targets.stream().filter(t -> t.argType.isInstance(payload) && holds(t.condition, msg)).findFirst();
    }

    private static boolean holds(Expression condition, QueryMessage msg) {
        if (condition == null) {
            return true;
        }
        StandardEvaluationContext context = new StandardEvaluationContext(Collections.singletonMap("msg", msg));
        context.addPropertyAccessor(new MapAccessor());
        try {
            return Boolean.TRUE.equals(condition.getValue(context, Boolean.class));
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static final class Target {
        final Object bean;
        final Method method;
        final Class<?> argType;
        final Expression condition;

        Target(Object bean, Method method, Class<?> argType, Expression condition) {
            this.bean = bean;
            this.method = method;
            this.argType = argType;
            this.condition = condition;
        }
    }
}
