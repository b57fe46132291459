/*
 * Wires the queue-isolation setup into Spring: it binds QueueIsolationProperties under the
 * "xforce.mq" prefix, builds a QueueIsolationManager from consumer info, those properties and the
 * RabbitMQ connection and listener container factories, and creates three strategy beans. Each
 * strategy bean method also puts its instance into the static map in
 * QueueIsolationStrategyContext, keyed by the strategy's name(). Configured strategy names are
 * later resolved against that map, so these beans must be created before any queue name is
 * computed.
 */
package com.calnelor.elephant.image.core.business.config.queue.configuration;

import com.calnelor.elephant.image.core.business.config.queue.QueueIsolationManager;
import com.calnelor.elephant.image.core.business.config.queue.consumer.DefaultQueueConsumerInfoImpl;
import com.calnelor.elephant.image.core.business.config.queue.consumer.QueueConsumerInfo;
import com.calnelor.elephant.image.core.business.config.queue.strategy.ListQueueIsolationStrategy;
import com.calnelor.elephant.image.core.business.config.queue.strategy.ModulusQueueIsolationStrategy;
import com.calnelor.elephant.image.core.business.config.queue.strategy.QueueIsolationStrategy;
import com.calnelor.elephant.image.core.business.config.queue.strategy.QueueIsolationStrategyContext;
import com.calnelor.elephant.image.core.business.config.queue.strategy.TextQueueIsolationStrategy;

import lombok.extern.slf4j.Slf4j;
import org.springframework.amqp.rabbit.config.SimpleRabbitListenerContainerFactory;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Slf4j
@EnableConfigurationProperties(QueueIsolationProperties.class)
@Configuration
public class QueueIsolationConfiguration {

    @Bean
    public QueueIsolationManager queueIsolationManager(QueueConsumerInfo queueConsumerInfo,
                                                       QueueIsolationProperties queueIsolationProperties,
                                                       CachingConnectionFactory connectionFactory,
                                                       SimpleRabbitListenerContainerFactory containerFactory) {
        return new QueueIsolationManager(queueConsumerInfo, queueIsolationProperties, connectionFactory, containerFactory);
    }

    @Bean
    public QueueConsumerInfo queueConsumerInfo(ApplicationContext applicationContext) {
        return new DefaultQueueConsumerInfoImpl(applicationContext);
    }

    /**
     * The bean name says "value", but the strategy registers under "text", the string its name()
     * returns; lookups use that key and not the bean name.
     */
    @Bean
    public QueueIsolationStrategy valueQueueIsolationStrategy() {
        QueueIsolationStrategy strategy = new TextQueueIsolationStrategy();
        // Registration is a side effect of creating the bean. Without it, getStrategy returns null
        // for this name and the next call on it throws.
        QueueIsolationStrategyContext.registry(strategy.name(), strategy);
        return strategy;
    }

    @Bean
    public QueueIsolationStrategy rangeQueueIsolationStrategy() {
        QueueIsolationStrategy strategy = new ListQueueIsolationStrategy();
        QueueIsolationStrategyContext.registry(strategy.name(), strategy);
        return strategy;
    }

    @Bean
    public QueueIsolationStrategy modulusQueueIsolationStrategy() {
        QueueIsolationStrategy strategy = new ModulusQueueIsolationStrategy();
        QueueIsolationStrategyContext.registry(strategy.name(), strategy);
        return strategy;
    }
}
