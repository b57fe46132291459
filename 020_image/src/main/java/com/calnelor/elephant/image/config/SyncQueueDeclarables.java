package com.calnelor.elephant.image.config;

import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqQueue;

import java.util.ArrayList;
import java.util.List;

import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Declarable;
import org.springframework.amqp.core.Declarables;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.QueueBuilder;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The queues that other programs consume and this service sends to through directExchange (routing
 * key = queue name): the image upload sync of committed check bills, the pub/sub retry and log, the
 * bill and ticket syncs and checks, the API log, each dead-lettering to imageDeadLetterQueue through
 * imageDeadLetterExchange; and the compare notices on topicExchange.
 */
@Configuration
public class SyncQueueDeclarables {

    @Bean
    public Declarables syncQueues() {
        DirectExchange exchange = new DirectExchange("directExchange");
        TopicExchange topic = new TopicExchange(RabbitmqQueue.TOPIC_EXCHANGE);
        DirectExchange deadLetter = new DirectExchange(RabbitmqQueue.IMAGE_DEAD_LETTER_EXCHANGE);
        Queue deadLetterQueue = new Queue(RabbitmqQueue.IMAGE_DEAD_LETTER_QUEUE);
        List<Declarable> declarables = new ArrayList<>(List.of(exchange, topic, deadLetter, deadLetterQueue,
                BindingBuilder.bind(deadLetterQueue).to(deadLetter).with(RabbitmqQueue.IMAGE_DEAD_LETTER_QUEUE)));
        for (String name : List.of(RabbitmqQueue.SYNC_IMAGE_UPLAOD_INFO_QUEUE, RabbitmqQueue.IMAGE_PUB_SUB_RETRY_QUEUE,
                RabbitmqQueue.BILL_TICKET_EXCEPTION_QUEUE, RabbitmqQueue.SYNC_BILL_TICKET_QUEUE, RabbitmqQueue.SYNC_TICKET_QUEUE,
                RabbitmqQueue.CHECK_TICKET_EXCE_WARN_QUEUE, RabbitmqQueue.IMAGE_API_LOG_QUEUE, RabbitmqQueue.IMAGE_PUB_SUB_LOG_QUEUE)) {
            Queue queue = QueueBuilder.durable(name).deadLetterExchange(RabbitmqQueue.IMAGE_DEAD_LETTER_EXCHANGE)
                    .deadLetterRoutingKey(RabbitmqQueue.IMAGE_DEAD_LETTER_QUEUE).build();
            declarables.add(queue);
            declarables.add(BindingBuilder.bind(queue).to(exchange).with(name));
        }
        Queue notice = new Queue("compareWebsocketNoticeQueue", true);
        declarables.add(notice);
        declarables.add(BindingBuilder.bind(notice).to(topic).with(notice.getName()));
        return new Declarables(declarables);
    }
}
