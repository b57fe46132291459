/*
 * Inspects each bean after Spring initializes it for methods marked DelayedQueueListener or
 * RedisQueueListener. It wraps each bean that has such methods in a DelayedListenerBean or
 * RedisListenerBean, starts that wrapper at once, and keeps it in a list. When the context closes,
 * every kept wrapper is told to remove its listeners. The application context arrives through
 * setApplicationContext, and until it is set no bean is registered. A bean with both kinds of
 * method gets both wrappers.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.extention;

import com.google.common.collect.Lists;
import com.calnelor.elephant.archives.core.business.infrastructure.extention.annotation.DelayedQueueListener;
import com.calnelor.elephant.archives.core.business.infrastructure.extention.annotation.RedisQueueListener;

import java.lang.reflect.Method;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

/**
 * 延迟队列bean
 */
@Component
public class ExtensionBeanProcessor implements BeanPostProcessor, ApplicationListener<ContextClosedEvent>, ApplicationContextAware {

	private static final Logger log = LoggerFactory.getLogger(ExtensionBeanProcessor.class);
	private ApplicationContext applicationContext;

	/**
	 * Holds the wrappers registered so far, only so that the close event can reach them. They are
	 * added in the order the beans are processed.
	 */
	private final List<DelayedListenerBean> delayedBeans = Lists.newArrayList();
	private final List<RedisListenerBean> redisBeans = Lists.newArrayList();

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		// getDeclaredMethods sees only methods declared on the given class. If the bean is a
		// subclass proxy, the user class behind it is inspected instead.
		final List<Method> delayedMethods = Stream.of(ClassUtils.getUserClass(bean).getDeclaredMethods()).filter(m -> m.isAnnotationPresent(DelayedQueueListener.class)).collect(Collectors.toList());

		// If the context is still null, the annotated methods are skipped silently and are not
		// registered later.
		if (CollectionUtils.isNotEmpty(delayedMethods) && applicationContext != null) {
			DelayedListenerBean<Object> listenerBean = new DelayedListenerBean<>(bean, delayedMethods);
			listenerBean.setApplicationContext(applicationContext);

			try {
				// Registration happens here, during bean post-processing. Any failure is rethrown
				// unchecked, so creating the bean fails.
				listenerBean.afterPropertiesSet();
				delayedBeans.add(listenerBean);
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		final List<Method> redisMethods = Stream.of(ClassUtils.getUserClass(bean).getDeclaredMethods()).filter(m -> m.isAnnotationPresent(RedisQueueListener.class)).collect(Collectors.toList());
		if (CollectionUtils.isNotEmpty(redisMethods) && applicationContext != null) {
			RedisListenerBean<Object> listenerBean = new RedisListenerBean<>(bean, redisMethods);
			listenerBean.setApplicationContext(applicationContext);

			try {
				listenerBean.afterPropertiesSet();
				redisBeans.add(listenerBean);
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		// The bean itself is returned unchanged; the wrappers only hold a reference to it.
		return bean;
	}

	@Override
	public void onApplicationEvent(ContextClosedEvent closedEvent) {
		delayedBeans.forEach(DelayedListenerBean::removeAllListener);
		redisBeans.forEach(RedisListenerBean::removeAllListener);
	}
}
