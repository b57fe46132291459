/*
 * At application startup, expands each consumed queue named in a configured isolation group into
 * all of its isolated queue names using the group's strategies. Missing names are declared on the
 * broker, bound to the consumer's exchange with the queue name as the routing key, and each gets a
 * started listener container running the consumer's listener. Started names go into the static
 * hasConsumerQueues, so a name that already has a container is skipped, even when another instance
 * in the same JVM started it. destroy stops this instance's containers and removes their names
 * from that shared list.
 */
package com.calnelor.elephant.image.core.business.config.queue;

import com.calnelor.elephant.image.core.business.config.queue.configuration.QueueIsolationProperties;
import com.calnelor.elephant.image.core.business.config.queue.consumer.QueueConsumer;
import com.calnelor.elephant.image.core.business.config.queue.consumer.QueueConsumerInfo;
import com.calnelor.elephant.image.core.business.config.queue.strategy.QueueIsolationStrategyContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Exchange;
import org.springframework.amqp.core.ExchangeBuilder;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.QueueInformation;
import org.springframework.amqp.rabbit.config.SimpleRabbitListenerContainerFactory;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;

public class QueueIsolationManager implements ApplicationRunner, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(QueueIsolationManager.class);

    /**
     * Static and shared by every instance; names leave it only through destroy.
     */
    public static final List<String> hasConsumerQueues = new ArrayList<>();

    private final QueueConsumerInfo queueConsumerInfo;
    private final QueueIsolationProperties queueIsolationProperties;
    private final CachingConnectionFactory connectionFactory;
    private final SimpleRabbitListenerContainerFactory containerFactory;
    /**
     * Containers started by this instance, kept so destroy can stop them.
     */
    private final List<SimpleMessageListenerContainer> listenerContainers = new ArrayList<>();

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // Nothing is declared or started when no consumers are registered or no isolation groups
        // are configured.
        if (MapUtils.isEmpty(queueConsumerInfo.getQueueConsumers())) {
            log.info("没有获取到队列，无需执行队列隔离");
            return;
        }

        if (CollectionUtils.isEmpty(queueIsolationProperties.getIsolations())) {
            log.info("队列隔离配置为空，退出执行队列隔离");
            return;
        }

        // One admin, built on the caching factory, serves every queue lookup and declaration in
        // this run.
        RabbitAdmin rabbitAdmin = new RabbitAdmin(connectionFactory);
        rabbitAdmin.setAutoStartup(true);

        queueIsolationProperties.
                getIsolations().forEach(queueIsolation -> {
                    // A group is skipped when it lacks queue names or lacks strategies, since
                    // neither case yields isolated names.
                    if (CollectionUtils.isEmpty(queueIsolation.getQueueNames())) {
                        return;
                    }

                    if (CollectionUtils.isEmpty(queueIsolation.getStrategies())) {
                        return;
                    }

                    queueIsolation
                            .getQueueNames()
                            .forEach(queueName -> {
                                // Only queues with a registered consumer are expanded, because the
                                // consumer supplies the exchange and the listener.
                                if (!queueConsumerInfo.getQueueConsumers().containsKey(queueName)) {
                                    return;
                                }

                                QueueConsumer queueConsumer = queueConsumerInfo.getQueueConsumers().get(queueName);
                                List<String> queueNames = QueueIsolationStrategyContext.allQueueName(
                                        queueName,
                                        queueIsolation.getStrategies());

                                for (String name : queueNames) {
                                    // The single-argument Queue constructor makes a durable,
                                    // non-exclusive, non-auto-delete queue.
                                    Queue queue = new Queue(name);
                                    QueueInformation queueInformation = rabbitAdmin.getQueueInfo(name);
                                    // Only names the broker lacks are declared; the binding uses
                                    // the queue name as its routing key, so MQUtils.send can reach
                                    // an isolated queue by passing that name as the key.
                                    if (queueInformation == null) {
                                        Exchange exchange = new ExchangeBuilder(queueConsumer.getExchangeName(), queueConsumer.getExchangeType()).build();
                                        rabbitAdmin.declareQueue(queue);
                                        rabbitAdmin.declareExchange(exchange);
                                        rabbitAdmin.declareBinding(BindingBuilder.bind(queue).to(exchange).with(name).noargs());
                                    }

                                    // A name that already has a container in this JVM keeps it and
                                    // gets no second one.
                                    if (hasConsumerQueues.contains(name)) {
                                        continue;
                                    }

                                    SimpleMessageListenerContainer listenerContainer = containerFactory.createListenerContainer();
                                    listenerContainer.setMessageListener(queueConsumer.getMessageListener());
                                    listenerContainer.addQueues(queue);
                                    // Concurrency comes from the isolation group only when it is
                                    // non-blank; otherwise the container factory's setting stays
                                    // in force.
                                    if (StringUtils.isNotBlank(queueIsolation.getConcurrency())) {
                                        listenerContainer.setConcurrency(queueIsolation.getConcurrency());
                                    }
                                    // Started here and kept in listenerContainers, which is how
                                    // destroy can stop it later.
                                    listenerContainer.start();
                                    listenerContainers.add(listenerContainer);

                                    hasConsumerQueues.add(name);
                                }
                            });
                });
    }

    @Override
    public void destroy() throws Exception {
        // Removing the names lets a later run start containers for the same queues again.
        for (SimpleMessageListenerContainer listenerContainer : listenerContainers) {
            listenerContainer.destroy();
            hasConsumerQueues.removeAll(Arrays.asList(listenerContainer.getQueueNames()));
        }
        listenerContainers.clear();
    }

    public QueueIsolationManager(QueueConsumerInfo queueConsumerInfo, QueueIsolationProperties queueIsolationProperties, CachingConnectionFactory connectionFactory, SimpleRabbitListenerContainerFactory containerFactory) {
        this.queueConsumerInfo = queueConsumerInfo;
        this.queueIsolationProperties = queueIsolationProperties;
        this.connectionFactory = connectionFactory;
        this.containerFactory = containerFactory;
    }
}
