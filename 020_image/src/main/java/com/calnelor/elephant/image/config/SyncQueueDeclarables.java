package com.calnelor.elephant.image.config;

import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqQueue;

import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Declarables;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The queues that other programs consume and this service sends to through directExchange (routing
 * key = queue name): the image upload sync of committed check bills and the pub/sub retry.
 */
@Configuration
public class SyncQueueDeclarables {

    @Bean
    public Declarables syncQueues() {
        DirectExchange exchange = new DirectExchange("directExchange");
        Queue upload = new Queue(RabbitmqQueue.SYNC_IMAGE_UPLAOD_INFO_QUEUE, true);
        Queue retry = new Queue(RabbitmqQueue.IMAGE_PUB_SUB_RETRY_QUEUE, true);
        return new Declarables(exchange, upload, retry,
                BindingBuilder.bind(upload).to(exchange).with(upload.getName()),
                BindingBuilder.bind(retry).to(exchange).with(retry.getName()));
    }
}
