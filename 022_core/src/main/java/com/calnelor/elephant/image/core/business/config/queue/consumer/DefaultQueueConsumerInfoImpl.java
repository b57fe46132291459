/*
 * Builds a registry from queue name to consumer by scanning every BaseRabbitmqListener bean when
 * constructed. For each method carrying RabbitListener, the first queue binding gives the queue
 * name, exchange name and exchange type. A ChannelAwareMessageListener that forwards messages to
 * the bean's onMessage is stored for that queue. getQueueConsumers hands out the resulting map.
 */
package com.calnelor.elephant.image.core.business.config.queue.consumer;

import com.calnelor.elephant.basecommon.rabbitmq.BaseRabbitmqListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.annotation.QueueBinding;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.amqp.rabbit.listener.api.ChannelAwareMessageListener;
import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ReflectionUtils;

public class DefaultQueueConsumerInfoImpl implements QueueConsumerInfo {
    private static final Logger log = LoggerFactory.getLogger(DefaultQueueConsumerInfoImpl.class);

    /**
     * This map is static, so every instance writes to and reads from the same map. A second
     * construction adds to or overwrites entries left by earlier ones.
     */
    private static final Map<String, QueueConsumer> queueConsumers = new HashMap<>();

    public DefaultQueueConsumerInfoImpl(ApplicationContext applicationContext) {
        Map<String, BaseRabbitmqListener> listeners = applicationContext.getBeansOfType(BaseRabbitmqListener.class);
        listeners.forEach((name, bean) -> {
            // Using the target class rather than the bean's own class lets annotations on proxied
            // beans be found.
            Class<?> targetClass = AopUtils.getTargetClass(bean);
            // USER_DECLARED_METHODS skips bridge and synthetic methods, so a RabbitListener
            // annotation is read once per user-written method.
            ReflectionUtils.doWithMethods(
                    targetClass,
                    method -> {
                        RabbitListener rabbitListener =
                                AnnotationUtils.findAnnotation(method, RabbitListener.class);
                        if (rabbitListener == null) {
                            return;
                        }
                        // Only the first binding is used. A listener declared with queues only and
                        // no bindings is skipped.
                        QueueBinding queueBinding = Arrays.stream(rabbitListener.bindings())
                                .findFirst().orElse(null);
                        if (queueBinding == null) {
                            return;
                        }

                        // Keyed by queue name, so if two methods bind the same queue, the later
                        // one scanned replaces the earlier consumer.
                        queueConsumers.put(queueBinding.value().name(),
                                new QueueConsumer().setQueueName(queueBinding.value().name())
                                        .setExchangeName(queueBinding.exchange().name())
                                        .setExchangeType(queueBinding.exchange().type())
                                        .setMessageListener((ChannelAwareMessageListener) (message, channel) -> bean.onMessage(message, channel)));
                        log.info("加载到队列{}的consumer：{}", queueBinding.value().name(), name);
                    },
                    ReflectionUtils.USER_DECLARED_METHODS);
        });
    }

    @Override
    public Map<String, QueueConsumer> getQueueConsumers() {
        // Returns the live static map, so callers see later registrations and can change it.
        return queueConsumers;
    }
}
