/*
 * Subscribes methods of one bean to Redis topics through Redisson. afterPropertiesSet adds one
 * topic listener per annotated method, and removeAllListener later clears the same topics. The
 * RedissonClient is fetched from the application context, so setApplicationContext must run before
 * either call.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.extention;

import com.esotericsoftware.minlog.Log;
import com.calnelor.elephant.archives.core.business.infrastructure.extention.annotation.RedisQueueListener;
import com.calnelor.elephant.archives.core.business.util.ReflectUtil;

import java.lang.reflect.Method;
import java.util.List;

import org.redisson.api.RTopic;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.Codec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class RedisListenerBean<T> implements InitializingBean, ApplicationContextAware {

	private static final Logger log = LoggerFactory.getLogger(RedisListenerBean.class);

	private ApplicationContext applicationContext;

	/**
	 * This bean is the target each annotated method is invoked on, with the received message as
	 * its single argument.
	 */
	private final T ref;

	private final List<Method> methods;

	RedisListenerBean(T ref, List<Method> methods) {
		this.ref = ref;
		this.methods = methods;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	@Override
	public void afterPropertiesSet() {
		methods.forEach(m -> {
			final RedisQueueListener annotation = m.getAnnotation(RedisQueueListener.class);
			// Each method gets its own codec instance, built from the codec class named in its
			// annotation.
			RTopic topic = applicationContext.getBean(RedissonClient.class).getTopic(annotation.topicName(), (Codec) ReflectUtil.newInstance(annotation.codec()));
			topic.addListener(annotation.msgType(), (charSequence, data) -> {
				try {
					// The first lambda argument, the channel, is ignored. Exceptions from the call
					// are logged and swallowed, so nothing propagates back to Redisson.
					m.invoke(ref, data);
				} catch (Exception e) {
					Log.error("Redis发布订阅 error:", e);
				}
			});
			log.info("Redis发布订阅 注册Topic:{} {} 成功", annotation.topicName(), topic);
		});
	}

	void removeAllListener() {
		methods.forEach(m -> {
			RedisQueueListener service = m.getAnnotation(RedisQueueListener.class);
			// The topic is looked up again by name and codec, since the RTopic obtained during
			// registration is not kept.
			RTopic topic = applicationContext.getBean(RedissonClient.class).getTopic(service.topicName(), (Codec) ReflectUtil.newInstance(service.codec()));
			topic.removeAllListeners();
			log.info("Redis发布订阅 移除Topic:{} {} 成功", service.topicName(), topic);
		});
	}
}
