/*
 * Finds bean methods marked as delayed-queue listeners and starts their queue polling. It is only
 * loaded when app.delayQueue.enable is true. After each bean is initialized, its annotated methods
 * are wrapped in a DelayedListenerBean, which starts its polling threads at once and is kept in a
 * list. On context close, the shared DelayedThreadPool is shut down first, and then every kept
 * wrapper's threads are interrupted.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.delayed;

import com.google.common.collect.Lists;
import com.calnelor.elephant.archives.core.business.infrastructure.delayed.annotation.DelayedQueueListener;

import java.lang.reflect.Method;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

/**
 * 功能描述: 延迟队列方法上的注解载入
 *
 */
@Component
@ConditionalOnProperty(prefix = "app.delayQueue", name = "enable", havingValue = "true")
public class DelayedBeanProcessor implements BeanPostProcessor, ApplicationListener<ContextClosedEvent>, ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(DelayedBeanProcessor.class);
    private ApplicationContext applicationContext;
    /**
     * Holds the started wrappers so that they can be stopped on context close. A bean adds at most
     * one entry, covering all of its annotated methods.
     */
    private final List<DelayedListenerBean> listenerBeans = Lists.newArrayList();

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {

        // Only methods declared on the bean's user class (behind a subclass proxy) are scanned.
        // Annotated methods inherited from a superclass are not picked up.
        List<Method> methods = Stream.of(ClassUtils.getUserClass(bean).getDeclaredMethods())
                .filter(m -> m.isAnnotationPresent(DelayedQueueListener.class)).collect(Collectors.toList());

        // Beans with no annotated methods, or seen while no context has been set, pass through
        // unchanged and get no listener.
        if (CollectionUtils.isNotEmpty(methods) && applicationContext != null) {

            DelayedListenerBean<Object> listenerBean = new DelayedListenerBean<>(bean, methods);

            listenerBean.setApplicationContext(applicationContext);

            try {

                // The context is set before this call because each polling thread reads the
                // RedissonClient bean from it.
                listenerBean.afterPropertiesSet();

                listenerBeans.add(listenerBean);

            } catch (Exception e) {

                // A failure while starting the listeners aborts that bean's creation, keeping the
                // cause and its message.
                throw new IllegalStateException(e.getMessage(), e);
            }

        }
        // The original bean is returned, so listening adds no proxy or wrapper around it.
        return bean;
    }

    @Override
    public void onApplicationEvent(ContextClosedEvent closedEvent) {
        //关闭线程池
        DelayedThreadPool.getInstance().shutdown();

        // Interrupting the pollers stops them from taking more elements. Tasks already handed to
        // the pool run under its shutdown rules.
        listenerBeans.forEach(DelayedListenerBean::removeAllListener);

    }
}
