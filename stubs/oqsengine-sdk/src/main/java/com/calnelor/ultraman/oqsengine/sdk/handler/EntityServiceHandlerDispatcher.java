/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.handler;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.command.MetaDataLikeCmd;
import com.calnelor.ultraman.oqsengine.sdk.service.EntityService;
import com.calnelor.xplat.galaxy.framework.dispatcher.anno.QueryHandler;
import com.calnelor.xplat.galaxy.framework.dispatcher.messaging.GenericQueryMessage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.expression.spel.support.StandardTypeLocator;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Sends a command to the bean method marked {@code @QueryHandler} whose single parameter takes the
 * command and whose condition holds for the message {@code msg}: the command with meta data "code"
 * (the entity class's code) and "parentCode" (its parent's code, when it has one). Without such a
 * method the default handler runs.
 */
public class EntityServiceHandlerDispatcher implements ApplicationContextAware {

    private final EntityService entityService;
    private final DefaultEntityServiceHandler defaultHandler;
    private final SpelExpressionParser parser = new SpelExpressionParser();
    private ApplicationContext context;
    private List<Handler> handlers;

    public EntityServiceHandlerDispatcher(EntityService entityService, DefaultEntityServiceHandler defaultHandler) {
        this.entityService = entityService;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        this.context = context;
    }

    private static class Handler {
        final Object bean;
        final Method method;
        final Expression condition;

        Handler(Object bean, Method method, Expression condition) {
            this.bean = bean;
            this.method = method;
            this.condition = condition;
        }
    }

    /** The root of a condition: {@code msg} reads the message. */
    public static class Root {
        private final GenericQueryMessage<?, ?> msg;

        Root(GenericQueryMessage<?, ?> msg) {
            this.msg = msg;
        }

        public GenericQueryMessage<?, ?> getMsg() {
            return msg;
        }
    }

    private synchronized List<Handler> handlers() {
        if (handlers == null) {
            List<Handler> found = new ArrayList<>();
            for (String name : context.getBeanNamesForType(Object.class, false, false)) {
                Class<?> type = context.getType(name);
                if (type == null) {
                    continue;
                }
                ReflectionUtils.doWithMethods(ClassUtils.getUserClass(type), m -> {
                    QueryHandler anno = AnnotatedElementUtils.findMergedAnnotation(m, QueryHandler.class);
                    if (anno != null && m.getParameterCount() == 1) {
                        found.add(new Handler(context.getBean(name), m, parser.parseExpression(anno.condition())));
                    }
                });
            }
            handlers = found;
        }
        return handlers;
    }

    private boolean holds(Handler handler, GenericQueryMessage<?, ?> msg) {
        StandardEvaluationContext ctx = new StandardEvaluationContext(new Root(msg));
        ctx.setTypeLocator(new StandardTypeLocator(handler.bean.getClass().getClassLoader()));
        try {
            return Boolean.TRUE.equals(handler.condition.getValue(ctx, Boolean.class));
        } catch (RuntimeException e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T dispatch(MetaDataLikeCmd cmd, Function<DefaultEntityServiceHandler, T> byDefault) {
        Map<String, Object> metaData = new HashMap<>();
        IEntityClass entityClass = (cmd.version() == null ? entityService.load(cmd.getBoId())
                : entityService.load(cmd.getBoId(), cmd.version())).orElse(null);
        if (entityClass != null) {
            metaData.put("code", entityClass.code());
            if (entityClass.extendEntityClass() != null) {
                metaData.put("parentCode", entityClass.extendEntityClass().code());
            }
        }
        GenericQueryMessage<MetaDataLikeCmd, Object> msg = new GenericQueryMessage<>(cmd, null, metaData);
        for (Handler handler : handlers()) {
            if (handler.method.getParameterTypes()[0].isInstance(cmd) && holds(handler, msg)) {
                try {
                    ReflectionUtils.makeAccessible(handler.method);
                    return (T) handler.method.invoke(handler.bean, cmd);
                } catch (InvocationTargetException e) {
                    ReflectionUtils.rethrowRuntimeException(e.getTargetException());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return byDefault.apply(defaultHandler);
    }
}
